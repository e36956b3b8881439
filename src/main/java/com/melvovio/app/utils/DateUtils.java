package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows times in the device's time zone and language.
 */
public class DateUtils {

    private static SimpleDateFormat format;

    /**
     * Takes up a changed time zone or language.
     */
    public static synchronized void refresh() {
        format = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
    }

    public static synchronized String formatTimestamp(long millis) {
        if (format == null) {
            refresh();
        }
        return format.format(new Date(millis));
    }
}
