package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.PostDetailFragment;

/**
 * Opens a screen (a fragment class name) in a new TCActivity, with the intent's extras as the
 * fragment's arguments. A screen opened for a result answers with request code 0, which
 * TCActivity hands to its fragment.
 */
public class ActivityLauncher {

    // Screens of the rest of the app, which these files name but don't hold.
    public static final String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
    public static final String INFO = "com.melvovio.app.modules.info.InfoFragment";
    public static final String PROFILE = "com.melvovio.app.modules.pictures.PictureViewerFragment";
    public static final String LIKED_BY = "com.melvovio.app.modules.activityFeed1.LikedByFragment";
    public static final String POST_SCREEN = "com.melvovio.app.modules.activityFeed1.ComposerFragment";
    public static final String REQUEST_POST_DETAIL = PostDetailFragment.class.getName();

    public enum LaunchMode {
        Activity
    }

    public static void open(Activity activity, Intent intent, String screen, String title) {
        open(activity, intent, screen, title, LaunchMode.Activity, false);
    }

    public static void open(Activity activity, Intent intent, String screen, String title, LaunchMode mode, boolean forResult) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(TCActivity.EXTRA_SCREEN, screen);
        intent.putExtra(TCActivity.EXTRA_TITLE, title);
        if (forResult) {
            activity.startActivityForResult(intent, 0);
        } else {
            activity.startActivity(intent);
        }
    }
}
