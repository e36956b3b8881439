// The start: runs the app under Robolectric, which stands in for the device (see the class comment).
package stubs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ask.AddQuestionFragment;
import app.leaderboard.LeaderboardFragment;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TestSupport;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.modules.activityFeed1.PostDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Opens TCActivity on the screen named by -Dscreen on a phone-sized screen, signed in as registrant
 * 7 against the stand-in server, and prints the text the screen shows (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.serve(StandInServer.sampleData());
        TestSupport.signIn("7", "Dana", "Kim", "Acme");
        TestSupport.sql("INSERT INTO speakers VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", "s1", "1", "Ann", "Lee", 1, "s2", "1", "Bo", "Chan", 1);
        TestSupport.sql("INSERT INTO speaker_session VALUES (?, ?), (?, ?)", "s1", "x1", "s2", "x1");
        TestSupport.sql("INSERT INTO events VALUES (?, ?)", "1", "UTC");
        String screen = System.getProperty("screen", "feed");
        Bundle extras = new Bundle();
        Class<? extends Fragment> fragment = ActivityFeedFragment.class;
        if (screen.equals("leaderboard")) {
            fragment = LeaderboardFragment.class;
        } else if (screen.equals("question")) {
            fragment = AddQuestionFragment.class;
            extras.putString("eventid", "1");
            extras.putString("sessionid", "x1");
            extras.putString("title", "Ask a question");
        } else if (screen.equals("detail")) {
            fragment = PostDetailFragment.class;
            extras.putString("KEY_EXTRA_DATA", System.getProperty("post", "1"));
            extras.putBoolean("shareEnabled", true);
        }
        ActivityController<TCActivity> controller = TestSupport.open(fragment, extras);
        long until = System.currentTimeMillis() + 3000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        System.out.println("== " + screen + ": " + controller.get().getTitle());
        print(controller.get().getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof androidx.recyclerview.widget.RecyclerView ? "  " : ""));
            }
        }
    }
}
