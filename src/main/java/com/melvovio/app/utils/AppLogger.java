/*
 * Sends debug messages to Android's log under the caller's tag.
 */
package com.melvovio.app.utils;

import android.util.Log;

public class AppLogger {

    public static class Logger {

        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
