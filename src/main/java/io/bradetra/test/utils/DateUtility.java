package io.bradetra.test.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The one date format exchanged with the server, "yyyy-MM-dd HH:mm:ss" in the device's time zone,
 * e.g. "2024-03-05 14:07:09". Whole seconds only: milliseconds are dropped when formatting.
 */
public class DateUtility {

    private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtility() {}

    public static String serverFormat(Date date) {
        return newServerDateFormat().format(date);
    }

    /**
     * Text after the seconds, such as ".0", is ignored. Text that does not start with the server
     * format throws IllegalArgumentException.
     */
    public static Date serverParse(String date) {
        try {
            return newServerDateFormat().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date not in server format " + SERVER_DATE_PATTERN + ": " + date, e);
        }
    }

    /**
     * SimpleDateFormat is not thread safe, so each call gets its own. Locale.US keeps ASCII digits
     * whatever the device language.
     */
    private static SimpleDateFormat newServerDateFormat() {
        return new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
    }
}
