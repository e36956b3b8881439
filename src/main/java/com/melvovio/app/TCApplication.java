package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import session.FeatureFlags;

/**
 * Hands the application context to the helpers that take none (Strings, AppConfig2,
 * NetworkUtils, Database) and loads the signed-in session at start.
 */
public class TCApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FeatureFlags.load(context);
    }
}
