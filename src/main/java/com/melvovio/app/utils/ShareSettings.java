/*
 * Records in the private "share" preferences whether sharing is on; apply writes asynchronously.
 */
package com.melvovio.app.utils;

import android.content.Context;

public class ShareSettings {

    public static class Tracker {

        public static void setSharing(Context context, boolean sharing) {
            context.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("sharing", sharing).apply();
        }
    }
}
