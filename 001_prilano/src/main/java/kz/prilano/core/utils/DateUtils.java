/*
 * Parses and formats CMP times in UTC. It creates a new SimpleDateFormat on every call, so the
 * shared instance holds no formatter state between calls.
 */
package kz.prilano.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Даты в сообщениях CMP: время в формате GeneralizedTime (UTC), например "20240131120000Z".
 */
public class DateUtils {

    private static final DateUtils instance = new DateUtils();

    private static final String GENERALIZED_TIME = "yyyyMMddHHmmss'Z'";

    public static DateUtils getInstance() {
        return instance;
    }

    public Date stringToDate(String date) throws ParseException {
        // Expects 14 digits followed by a literal Z, such as 20240131120000Z. Surrounding
        // whitespace is trimmed first, and a time with fractional seconds fails at the dot.
        return getFormat(GENERALIZED_TIME).parse(date.trim());
    }

    /**
     * pattern can be any SimpleDateFormat pattern, and the output is always expressed in UTC.
     */
    public String dateToString(Date date, String pattern) {
        return getFormat(pattern).format(date);
    }

    private SimpleDateFormat getFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
