/*
 * Declares an empty marker type with no fields or behavior.
 */
package com.selbevio.android.data.model.events

class MessageEvent
