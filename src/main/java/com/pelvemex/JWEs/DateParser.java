/*
 * Tries each RFC-822 pattern in order with a strict US-locale SimpleDateFormat and returns the
 * first date that parses, or null.
 */
package com.pelvemex.JWEs;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC-822 dates of RSS feeds, e.g. "Tue, 10 Jun 2003 04:00:00 GMT" or "10 Jun 2003 04:00 +0200".
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
    };

    /** Returns null when the text is no such date. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A new format per pattern and call, since SimpleDateFormat keeps state and is not
            // thread-safe; the US locale keeps day and month names English whatever the device's
            // language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text.trim(), position);
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
