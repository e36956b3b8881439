package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Screen tracking: a module id, a screen and an optional item id.
 */
public class TrackingUtils {

    public static String createInfo(String moduleId, String screen, String itemId) {
        return moduleId + "/" + screen + (itemId == null ? "" : "/" + itemId);
    }

    public static void track(Fragment fragment, String info) {
        Analytics.instance.logEvent("screen", fragment.getClass().getSimpleName(), info);
    }
}
