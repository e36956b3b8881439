package com.melvovio.app.utils;

/**
 * Stand-in for the analytics service, which can't be had here: events go to the log.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();

    public void logEvent(String category, String action, String label) {
        AppLogger.Logger.debug("Analytics", category + " / " + action + " / " + label);
    }
}
