/*
 * Checks for and requests the external storage write permission on behalf of an activity.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permission a share needs to save the post's picture.
 */
public class PermissionUtils {

    /**
     * True while the permission is still missing, so a caller asks before saving.
     */
    public static boolean needsPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        // The answer comes back in the activity's permission result callback with this request
        // code, which the caller matches.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
