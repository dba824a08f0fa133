package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.EconomyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates. Dates are written in UTC to the second ("2016-05-04T10:20:30Z"); offsets and
 * milliseconds are accepted when reading.
 */
public class DateUtils {

    /**
     * The patterns are tried in order: with milliseconds first, then without. Both need a "+hhmm"
     * offset, so text with no offset at all gives null.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};

    /**
     * @return the date, or null for null or unreadable text
     */
    public static Date dateFromISO8601(String text) {
        if (text == null) {
            return null;
        }
        // "Z" and "+hh:mm" become the "+hhmm" that SimpleDateFormat reads.
        String normalized = text.trim();
        if (normalized.endsWith("Z")) {
            // "2016-05-04T10:20:30Z" becomes "2016-05-04T10:20:30+0000".
            normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
        } else if (normalized.matches(".*[+-]\\d\\d:\\d\\d$")) {
            // "...10:20:30+02:00" becomes "...10:20:30+0200": the colon three characters from the
            // end is cut out.
            normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
        }
        for (String pattern : PATTERNS) {
            try {
                // A new SimpleDateFormat is made per call because that class is not thread-safe,
                // so it can't be shared.
                return new SimpleDateFormat(pattern, Locale.US).parse(normalized);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * @return the date in UTC, or null for a null date
     */
    public static String dateToISO8601(Date date) {
        if (date == null) {
            return null;
        }
        // The 'Z' is a literal, so it is only true because the zone is set to UTC on the next
        // line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String currentDateStringInISO8601() {
        return dateToISO8601(new Date());
    }

    /**
     * The server's current time as the economy estimates it.
     */
    public static String getServerTimeString() {
        return dateToISO8601(EconomyManager.getSharedManager().getServerTime());
    }
}
