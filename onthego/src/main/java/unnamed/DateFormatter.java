package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display with a pattern from the resources, and parses RSS pubDate strings
 * such as "Fri, 18 Dec 2026 11:30:00 +0800".
 */
public class DateFormatter {

    public static final String RSS_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Date parse(String date) throws ParseException {
        // Day and month names in RSS dates are always English.
        return new SimpleDateFormat(RSS_PATTERN, Locale.US).parse(date.trim());
    }
}
