package com.selbevio.android.config;

import com.selbevio.util.NonNullForAll;

/**
 * Thrown when a part of a configuration text cannot be read as the type that was expected.
 */
@NonNullForAll
public class ParseException extends Exception {
    public ParseException(Class<?> parsingClass, CharSequence text, String message) {
        super(message + ": " + parsingClass.getSimpleName() + " \"" + text + "\"");
    }

    public ParseException(Class<?> parsingClass, CharSequence text) {
        this(parsingClass, text, "Cannot parse");
    }
}
