package wip.android.nowlive.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import wip.android.nowlive.data.Event;

/**
 * Parsing of the server's dates and formatting of event dates for display.
 */
public final class DateTimeUtil {

    private static final String TAG = DateTimeUtil.class.getSimpleName();

    /** The server's ISO-8601 UTC form, e.g. 2015-06-01T18:30:00.000Z. */
    private static final String EVENT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DETAILS_DATE_PATTERN = "EEEE, MMMM d";
    private static final String DETAILS_TIME_PATTERN = "h:mm a";

    private DateTimeUtil() {
    }

    /**
     * Returns null for a null or unparseable string.
     */
    public static Date parseEventDate(String date) {
        Date result = null;
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(EVENT_DATE_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                result = format.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, "Failure parsing date: " + date);
            }
        }
        return result;
    }

    /**
     * The event's start day in the device's locale and time zone, e.g. "Saturday, June 6".
     */
    public static String formatEventDetailsDate(Event event) {
        return formatStartDate(event, DETAILS_DATE_PATTERN);
    }

    /**
     * The event's start time in the device's locale and time zone, e.g. "6:30 PM".
     */
    public static String formatEventDetailsTime(Event event) {
        return formatStartDate(event, DETAILS_TIME_PATTERN);
    }

    private static String formatStartDate(Event event, String pattern) {
        Date start = event.getStartDate();
        return start != null ? new SimpleDateFormat(pattern, Locale.getDefault()).format(start) : "";
    }
}
