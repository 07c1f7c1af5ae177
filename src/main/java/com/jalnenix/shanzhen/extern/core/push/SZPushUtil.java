package com.jalnenix.shanzhen.extern.core.push;

/**
 * Helpers for push message content.
 */
public class SZPushUtil {

    /**
     * True for null, "" or text of blanks only.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
