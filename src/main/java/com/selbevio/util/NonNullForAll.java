/*
 * Annotation that, through TypeQualifierDefault, makes fields, method return values and parameters
 * within its scope default to Nonnull for tools that read JSR-305 qualifiers.
 */
package com.selbevio.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

@Nonnull
@TypeQualifierDefault({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface NonNullForAll {

}
