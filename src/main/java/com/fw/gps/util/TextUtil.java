package com.fw.gps.util;

/**
 * Text helpers for titles.
 */
public class TextUtil {

    /**
     * Cuts text longer than max characters to its first max characters followed by "...".
     * Null gives an empty string.
     */
    public static String truncate(int max, String text) {
        if (text == null) {
            return "";
        }
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }
}
