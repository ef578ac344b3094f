package imsdk.storage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeFormatUtil {

    private TimeFormatUtil() {
    }

    /**
     * Label for a message time given in seconds: "HH:mm" for today, "yyyy-MM-dd HH:mm" for any
     * other day.
     */
    public static String formatTime(long seconds) {
        Date date = new Date(seconds * 1000L);
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        Calendar now = Calendar.getInstance();

        String pattern = "yyyy-MM-dd HH:mm";
        // Both year and day of year must match in the default time zone, so the same date last
        // year gets the full pattern.
        if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        }

        // A new formatter for each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
