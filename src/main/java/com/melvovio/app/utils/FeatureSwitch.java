package com.melvovio.app.utils;

import java.util.Arrays;

/**
 * Feature ids switched on in the settings' comma-separated "features" list.
 */
public class FeatureSwitch {

    public static boolean isEnabled(String featureId) {
        return Arrays.asList(AppConfig2.getInstance().get("features").split("\\s*,\\s*")).contains(featureId);
    }

    /**
     * The settings describe the configured event only; other events have no features.
     */
    public static boolean isEnabledForEvent(String featureId, String eventId) {
        return AppConfig2.getInstance().getEventId().equals(eventId) && isEnabled(featureId);
    }
}
