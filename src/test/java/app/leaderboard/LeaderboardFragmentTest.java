/*
 * Opens the leaderboard in a Robolectric TCActivity on generated ranks served by serve, and checks
 * the top-three header, the list below it, paging, refresh and the screens that rows open. show
 * serves ranks(n), signs in, opens the screen and stores root and list, which rank, firstRow, drag
 * and refresh read. Each test therefore calls show first, and again to reopen on new data. The
 * header holds Positions 1 to 3 and the list starts at Position 4, which the row indexes in the
 * tests rely on.
 */
package app.leaderboard;

import static com.melvovio.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app74477447.R;

import localization.Strings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    private ActivityController<TCActivity> controller;
    private View root;
    private RecyclerView list;

    @After
    public void tearDown() {
        // guestIsKeptOutOnlyWhenLoginIsEnabled sets login_mode as a system property; clearing it
        // keeps later tests on the default.
        System.clearProperty("login_mode");
    }

    /** Opens the screen on n ranks: registrant i is Fi Li at Position i, with a picture when i is even. */
    private void show(int n, String... user) throws Exception {
        serve(ranks(n));
        signIn(user);
        Bundle extras = new Bundle();
        extras.putString("launcherid", "9");
        controller = open(LeaderboardFragment.class, extras);
        root = controller.get().findViewById(R.id.contentbox1);
        list = root.findViewById(R.id.rv_leader);
        // view_loading going GONE marks the first load as done, though the list may still be
        // empty.
        waitFor(() -> root.findViewById(R.id.view_loading).getVisibility() == View.GONE);
    }

    private static String ranks(int n) {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // One tab-separated registrant per line with points 1000 - i, so Position 1 has 999
            // and Position 12 has 988; even i also get imageurl p<i>.
            data.append("registrant\tid=" + i + "\tfirstname=F" + i + "\tname=L" + i + "\tpoints=" + (1000 - i) + (i % 2 == 0 ? "\timageurl=p" + i : "") + "\n");
        }
        return data.toString();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rank shown in the i-th row on screen, the last for -1. */
    private String rank(int i) {
        // For i = -1 the child index is getChildCount() - 1, the last row laid out; indexes count
        // laid-out children, not adapter positions.
        return text(list.getChildAt(i < 0 ? list.getChildCount() + i : i), R.id.tv_rank);
    }

    private int firstRow() {
        // The adapter position of the top visible row, which the tests use to check the initial
        // scroll.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** Drags the list up by most of its height, as a finger would; false so waitFor keeps going. */
    private boolean drag() {
        long t = SystemClock.uptimeMillis();
        int h = list.getHeight();
        // All events share one timestamp t. The gesture starts one pixel above the bottom, moves
        // up 20 px at a time and lifts at the top.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h - 1, 0));
        for (int y = h - 20; y > 0; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
        return false;
    }

    private static int stroke(View frame) {
        // Reads the stroke width field from the background drawable's inner state by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(frame.getBackground(), "mGradientState"), "mStrokeWidth");
    }

    private LeaderboardFragment fragment() {
        return screen(controller);
    }

    private Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void assertOpens(String screen, Intent intent) {
        assertEquals(screen, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
    }

    @Test
    public void l1ShowsTopThreeRowsAndTheUsersRow() throws Exception {
        // 40 ranks, with the user at Position 12.
        show(40, "12", "F12", "L12", "Co");
        assertEquals("F1 L1", text(root, R.id.tv_name1));
        assertEquals("999pt", text(root, R.id.tv_point1));
        // Position 1 is odd, so it has no picture and shows the initials of F1 and L1.
        assertEquals("FL", text(root, R.id.tv_profile_initial1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_profile_initial1).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_profile_picture2).getVisibility());
        assertEquals("F3 L3", text(root, R.id.tv_name3));
        // The first place ring is 4 dp wide and the second 2 dp.
        assertEquals(ViewUtils.dpToPx(4), stroke(root.findViewById(R.id.view_profile_pic1)));
        assertEquals(ViewUtils.dpToPx(2), stroke(root.findViewById(R.id.view_profile_pic2)));
        // Position 12 is the ninth row: the list starts one row above it.
        assertEquals(7, firstRow());
        // Child 1 is the user's row, one below the first shown; its background uses
        // premiumCellBgColor, while other rows stay white.
        View user = list.getChildAt(1);
        assertEquals("12", text(user, R.id.tv_rank));
        assertEquals("F12 L12", text(user, R.id.tv_name));
        assertEquals("988", text(user, R.id.tv_points));
        assertEquals(Strings.getColor("premiumCellBgColor"), ((ColorDrawable) user.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void noScrollWhenTheUserIsNearTheTopOrInTheHeader() throws Exception {
        // Position 6 is the third list row and Position 2 sits in the header; in neither case does
        // the list move.
        show(40, "6");
        assertEquals(0, firstRow());
        show(40, "2");
        assertEquals(0, firstRow());
    }

    @Test
    public void threeOrFewerShowTheHeaderAndTheInstruction() throws Exception {
        // With two ranks the second header slot fills, the third stays empty and the instruction
        // text shows.
        show(2);
        assertTrue(root.findViewById(R.id.tv_name2).isShown());
        assertEquals("F2 L2", text(root, R.id.tv_name2));
        assertEquals("", text(root, R.id.tv_name3));
        assertTrue(root.findViewById(R.id.tv_message).isShown());
        assertEquals(Strings.getString("leaderboard_label_instruction_text"), text(root, R.id.tv_message));
        // With no ranks only the message shows.
        show(0);
        assertTrue(root.findViewById(R.id.tv_message).isShown());
        assertFalse(list.isShown());
        // A board that shrinks to two leaves the rows shown before with none.
        show(5);
        // On refresh the open screen picks up the two-rank data: the header is redrawn and the
        // list emptied.
        serve(ranks(2));
        refresh();
        assertEquals("F2 L2", text(root, R.id.tv_name2));
        assertTrue(root.findViewById(R.id.tv_message).isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Pulls to refresh as the SwipeRefreshLayout does, and waits for the load to end. */
    private void refresh() throws InterruptedException {
        SwipeRefreshLayout swipe = root.findViewById(R.id.view_swipe_refresh);
        // setRefreshing(true) shows the spinner the gesture would, so its clearing marks the end
        // of the load started by the direct onRefresh call.
        swipe.setRefreshing(true);
        fragment().onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void l2ScrollingAndRefreshLoadFromPosition() throws Exception {
        // 60 ranks: the list holds pages of up to 25, Positions 4-28, 29-53 and 54-60.
        show(60, "1");
        // Scrolling to the end continues after the last Position, under the same top three.
        waitFor(() -> rank(0).equals("29") || drag());
        assertEquals("F1 L1", text(root, R.id.tv_name1));
        // Each page replaces the last, so the final page holds Positions 54 to 60, which is 7
        // rows.
        waitFor(() -> rank(0).equals("54") || drag());
        assertEquals(7, list.getAdapter().getItemCount());
        // A drag at the end asks past the last rank and keeps the page.
        drag();
        waitFor(() -> root.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertTrue(list.isShown());
        assertEquals(7, list.getAdapter().getItemCount());
        // A refresh loads the 25 ranks up to the first row's Position, shown from their end.
        refresh();
        // Positions 30 to 54 make the 25 rows, ending at 54.
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("54", rank(-1));
        assertEquals("F3 L3", text(root, R.id.tv_name3));
    }

    @Test
    public void l3HeaderAndRowsOpenTheAttendee() throws Exception {
        show(5, "4", "F4", "L4", "Co");
        // Header initials and pictures open the same attendee screen as list rows, with the
        // registrant id as id.
        root.findViewById(R.id.tv_profile_initial1).performClick();
        Intent intent = started();
        assertOpens(ActivityLauncher.ATTENDEE_DETAIL, intent);
        assertEquals("1", intent.getStringExtra("id"));
        assertEquals(Strings.getString("attendee_title_detail"), intent.getStringExtra(TCActivity.EXTRA_TITLE));
        root.findViewById(R.id.iv_profile_picture2).performClick();
        assertEquals("2", started().getStringExtra("id"));
        // With five ranks the list holds Positions 4 and 5, so child 1 is Position 5.
        list.getChildAt(1).performClick();
        assertEquals("5", started().getStringExtra("id"));
    }

    @Test
    public void guestIsKeptOutOnlyWhenLoginIsEnabled() throws Exception {
        // show(5) with no user leaves a guest, whose row taps start nothing until login_mode is
        // logindisabled.
        show(5);
        list.getChildAt(0).performClick();
        assertNull(started());
        System.setProperty("login_mode", "logindisabled");
        list.getChildAt(0).performClick();
        // Child 0 is Position 4.
        assertEquals("4", started().getStringExtra("id"));
    }

    @Test
    public void l4InfoItemOpensTheInfoScreen() throws Exception {
        show(5, "1");
        // The info item starts the info screen for a result with request code 0.
        fragment().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(77));
        ShadowActivity.IntentForResult info = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertOpens(ActivityLauncher.INFO, info.intent);
        assertEquals(0, info.requestCode);
    }

    @Test
    public void offlineMessageShowsOnce() throws Exception {
        show(5, "1");
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection on refresh.
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh();
        assertEquals(Strings.getString("general_alert_message_please_check_your_connection"), ShadowToast.getTextOfLatestToast());
        // A second offline refresh shows no further toast, so the shown count stays at one.
        refresh();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
