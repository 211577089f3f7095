package com.selrivia.phone.tuicore.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: a time in Unix seconds or in milliseconds to a pattern, and a "yyyy-MM-dd HH:mm:ss" text to another pattern.
 */
public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String stringFromDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** A time in milliseconds in the given pattern. */
    public static String parseDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** The text unchanged when it is not a "yyyy-MM-dd HH:mm:ss" date. */
    public static String dateFromString(String dateTime, String pattern) {
        try {
            Date date = new SimpleDateFormat(DATE_TIME, Locale.getDefault()).parse(dateTime);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
