/*
 * Parses and formats the one UTC date pattern. A new SimpleDateFormat is made for each call
 * because that class is not thread-safe, so both methods may be called from any thread.
 */
package com.dalrodex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format of the server's mission dates and the missions database:
 * "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
public class DateUtils {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static Date parseDate(String text) throws ParseException {
        // A null text gets a ParseException at offset 0, the same checked failure a bad date
        // gives.
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        return newFormat().parse(text);
    }

    public static String formatDate(Date date) {
        return newFormat().format(date);
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
