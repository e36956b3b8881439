/*
 * Reports whether the device has a connected active network, using the application context kept in
 * TCApplication.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.TCApplication;

public class NetworkUtils {

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) TCApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
