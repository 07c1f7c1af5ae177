package com.jalnenix.shanzhen.extern.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time and date formatting.
 */
public class SZDateUtil {

    /**
     * Seconds since the epoch as digits, e.g. "1700000000".
     */
    public static String getCurrentTimeSeconds() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Local time now as "yyyy-MM-dd HH:mm:ss", the form the server uses for its times.
     */
    public static String getCurrentTime() {
        return getFormatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Formats date with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd".
     */
    public static String getFormatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
