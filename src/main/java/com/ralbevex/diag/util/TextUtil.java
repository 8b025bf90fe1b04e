package com.ralbevex.diag.util;

/**
 * This class provides utility methods for {@link java.lang.CharSequence} and it's child classes
 */

public class TextUtil {

    /**
     * True for null as well as zero length, so callers need no separate null check.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

}
