/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.selbevio.android;

public class DataBindingTriggerClass {
}
