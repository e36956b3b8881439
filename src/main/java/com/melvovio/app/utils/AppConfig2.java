package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;
import com.melvovio.app74477447.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from res/raw/settings.properties. A JVM system property of the same
 * name overrides a key, which is how a run or a test points the app at another server.
 */
public class AppConfig2 {

    private static AppConfig2 instance;
    private final Properties settings = new Properties();

    private AppConfig2() {
        try (InputStream in = TCApplication.context.getResources().openRawResource(R.raw.settings)) {
            settings.load(in);
        } catch (IOException e) {
            AppLogger.Logger.debug("AppConfig2", "Settings not readable: " + e);
        }
    }

    public static synchronized AppConfig2 getInstance() {
        if (instance == null) {
            instance = new AppConfig2();
        }
        return instance;
    }

    public String get(String key) {
        return System.getProperty(key, settings.getProperty(key, ""));
    }

    public String getEventId() {
        return get("event_id");
    }
}
