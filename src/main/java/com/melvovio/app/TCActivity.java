/*
 * Creates the screen once from the launching intent and afterwards always finds it again in
 * R.id.contentbox1 instead of keeping a reference, so a screen that the fragment manager restores
 * after the activity is recreated is still reached. Results are passed to the screen only for
 * request code 0, the code ActivityLauncher uses. Permission answers are passed on for any code. A
 * back press goes to the screen first, but only when it is a BaseFragment.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app74477447.R;

/**
 * Hosts one screen, a BaseFragment named by the EXTRA_SCREEN extra (the activity feed when none
 * is given), in R.id.contentbox1, and hands it its extras as arguments, results, permission
 * answers and back presses.
 */
public class TCActivity extends AppCompatActivity {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An intent without extras gets an empty Bundle, so the lookups below and setArguments
        // need no null checks.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String title = extras.getString(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        // After recreation the fragment manager has already restored the screen with its
        // arguments, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            String screen = extras.getString(EXTRA_SCREEN, ActivityFeedFragment.class.getName());
            // The class is looked up by name through the fragment factory. A name that no fragment
            // class answers to throws here and stops the activity's start.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), screen);
            // The whole bundle, screen name and title included, becomes the arguments, which is
            // where BaseFragment.getTitle reads EXTRA_TITLE.
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.contentbox1, fragment).commit();
        }
    }

    private Fragment getScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen is only passed results for its own launches with code 0. Results for other
        // codes stay with the activity.
        if (requestCode == 0 && getScreen() != null) {
            getScreen().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getScreen() != null) {
            getScreen().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Both a screen that is not a BaseFragment and one that returns false fall through to the
        // activity's default back handling.
        if (!(getScreen() instanceof BaseFragment) || !((BaseFragment) getScreen()).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
