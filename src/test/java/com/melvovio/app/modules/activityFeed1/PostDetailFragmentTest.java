package com.melvovio.app.modules.activityFeed1;

import static com.melvovio.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app74477447.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import localization.Strings;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PostDetailFragmentTest {

    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Shared creation stamp for every post; showsThePostAndItsFirstCommentsPage checks how it is
     * rendered once the zone moves.
     */
    private static final String TIME = "\tTimeStampCreated=2024-05-14 08:05:00";
    private StandInServer server;
    private TCActivity activity;
    private PostDetailFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Records are tab-separated, starting with a type and then key=value fields; Likers=2,1
        // gives post 1 two likes, and Mentions=1 makes each @Ann_Lee resolve to registrant 1.
        StringBuilder data = new StringBuilder("registrant\tid=1\tfirstname=Ann\tname=Lee\timageurl=ann\n"
                + "registrant\tid=2\tfirstname=Ben\tname=Ortiz\nregistrant\tid=7\tfirstname=Dana\tname=Kim\n"
                + "post\tPostId=1\tRegistrantId=2\tSourceType=speaker\tPostText=Hi @Ann_Lee, #Kotlin at https://x.io/a or www.y.io"
                + "\tMentions=1\tLocation=Hall B, Level 2\tLikers=2,1" + TIME
                + "\npost\tPostId=2\tRegistrantId=1\tSourceType=attendee\tPostImage=stage\twidth=64\theight=64" + TIME
                + "\npost\tPostId=55\tUserName=devfan\tSourceType=twitter\tPostText=@Ann_Lee on #tag\tMentions=1" + TIME
                + "\npost\tPostId=pg_99\tUserName=Page\tSourceType=facebook\tPostText=@Ann_Lee on #fb\tMentions=1" + TIME
                + "\npost\tPostId=5\tFirstName=Event\tname=Team\tSourceType=organizer\tPostText=#news @Ann_Lee\tMentions=1" + TIME);
        // Comments c1 to c25 on post 1 are stamped 09:01 to 09:25, so there are enough for a first
        // page of 20 and a second of 5.
        for (int i = 1; i <= 25; i++) {
            data.append(String.format("\ncomment\tPostId=c%d\tParent=1\tRegistrantId=2\tPostText=c%d\tTimeStampCreated=2024-05-14 09:%02d:00", i, i, i));
        }
        server = serve(data.toString());
        // Registrant 7, Dana Kim, is the user whose likes and reports the tests expect.
        signIn("7", "Dana", "Kim", "Acme");
    }

    @After
    public void zone() {
        // The zone is set back and DateUtils refreshed so a changed zone cannot leak into later
        // tests.
        TimeZone.setDefault(ZONE);
        DateUtils.refresh();
    }

    /**
     * With a null id the wait ends at once, because that screen finishes instead of showing the
     * post view.
     */
    private void show(String id) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("KEY_EXTRA_DATA", id);
        extras.putBoolean("shareEnabled", true);
        activity = open(PostDetailFragment.class, extras).get();
        fragment = (PostDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        waitFor(() -> id == null || v(R.id.view_data).getVisibility() == View.VISIBLE);
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private RecyclerView comments() {
        return (RecyclerView) v(R.id.rv_comments);
    }

    /**
     * Returns 0 until the adapter is attached, so waitFor can poll this before the first load
     * completes.
     */
    private int commentCount() {
        return comments().getAdapter() == null ? 0 : comments().getAdapter().getItemCount();
    }

    /**
     * Returns the text of a view in a laid-out comment row; callers scroll and wait first, because
     * an off-screen position has no view holder.
     */
    private String row(int position, int id) {
        return ((TextView) comments().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Fires the clickable span whose covered text equals link exactly, e.g. "#Kotlin" with the
     * '#', and fails the test if no span matches.
     */
    private void tapLink(String link) {
        TextView view = (TextView) v(R.id.tv_post_text);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
                span.onClick(view);
                return;
            }
        }
        fail("no link " + link);
    }

    /**
     * Robolectric removes the intent it returns, so each call checks the next launch and a null
     * result means nothing else was started.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertScreen(String screen, String key, Object value) {
        Intent intent = next();
        assertEquals(screen, intent.getStringExtra("screen"));
        assertEquals(value, intent.getExtras().get(key));
    }

    private void assertBrowser(String url) {
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** A finger drag along the comment list: up (step < 0) as far as it goes, or down from its top. */
    private void drag(int step) {
        // Sends 11 events 100 ms apart: DOWN, nine MOVEs and UP, with the UP at the last MOVE's
        // point. The finger travels 9 * step, e.g. step -400 starts 5 px above the bottom and
        // moves 3600 px up, while step 40 starts 5 px below the top and pulls 360 px down.
        int[] xy = new int[2];
        comments().getLocationInWindow(xy);
        float x = xy[0] + 10, y = xy[1] + (step < 0 ? comments().getHeight() - 5 : 5);
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, x, y + Math.min(i, 9) * step, 0));
        }
    }

    private void confirmReport() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsThePostAndItsFirstCommentsPage() throws Exception {
        // In May New York is four hours behind UTC, so the 08:05 stamp must show as 04:05 and
        // comment c1's 09:01 as 05:01.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateUtils.refresh();
        show("1");
        // Only the first page of 20 loads, while the reply count below still reports all 25
        // comments.
        waitFor(() -> commentCount() == 20);
        assertEquals("Ben Ortiz", text(R.id.tv_name));
        assertEquals("BO", text(R.id.tv_initial));
        assertEquals("Hi @Ann_Lee, #Kotlin at https://x.io/a or www.y.io", text(R.id.tv_post_text));
        assertEquals("14 May 2024, 04:05", text(R.id.tv_post_time));
        assertEquals("Hall B, Level 2", text(R.id.tv_location));
        assertEquals("2", text(R.id.tv_like));
        assertEquals("25", text(R.id.tv_reply));
        // With Likers=2,1 the line names Ann Lee, registrant 1, and counts Ben as the single
        // other.
        assertEquals("Ann Lee and 1 others", text(R.id.tv_like_detail));
        assertEquals(R.drawable.ic_post_speaker, shadowOf(((ImageView) v(R.id.iv_post_type)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, v(R.id.view_on_social).getVisibility());
        assertEquals("Comments", text(R.id.tv_comments));
        assertEquals("Ben Ortiz", row(0, R.id.tv_comment_user_name));
        assertEquals("BO", row(0, R.id.tv_comment_user_initial));
        assertEquals("c1", row(0, R.id.tv_comment));
        assertEquals("14 May 2024, 05:01", row(0, R.id.tv_comment_time));
    }

    @Test
    public void aPostWithoutIdClosesTheScreen() throws Exception {
        show(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrollingPagesCommentsAndPullToRefreshReloads() throws Exception {
        show("1");
        waitFor(() -> commentCount() == 20);
        // Dragging up past the end of the first page loads the remaining 5 comments.
        drag(-400);
        waitFor(() -> commentCount() == 25);
        comments().scrollToPosition(24);
        waitFor(() -> comments().findViewHolderForAdapterPosition(24) != null);
        assertEquals("c25", row(24, R.id.tv_comment));
        // Dana's like is sent straight to the server, so only a reload can show the count change
        // from 2 to 3.
        UrlUtils.request(activity, "activityfeed/like", true, "registrant", "7", "postid", "1");
        // The list must be back at its top before the swipe layout will take a downward pull as a
        // refresh.
        comments().scrollToPosition(0);
        waitFor(() -> !comments().canScrollVertically(-1));
        drag(40);
        // The pull starts the spinner; its animation, which Robolectric doesn't run, ends in onRefresh.
        assertTrue(((SwipeRefreshLayout) v(R.id.view_swipe_refresh)).isRefreshing());
        fragment.onRefresh();
        // A refresh reloads both the post, now at 3 likes, and only the first comment page, so the
        // count falls from 25 back to 20.
        waitFor(() -> commentCount() == 20 && text(R.id.tv_like).equals("3"));
        assertEquals("Dana Kim and 2 others", text(R.id.tv_like_detail));
    }

    @Test
    public void likeUpdatesTheCountsWhichBackReturns() throws Exception {
        show("1");
        v(R.id.view_like).performClick();
        // Liking adds Dana to the two seeded likers and makes her the named liker.
        waitFor(() -> text(R.id.tv_like).equals("3"));
        assertEquals("Dana Kim and 2 others", text(R.id.tv_like_detail));
        // An alpha of 1 marks the heart as liked by the user; the unliked state checked later is
        // 0.2.
        assertEquals(1f, v(R.id.iv_like).getAlpha(), 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result tells the feed which counts to update; the comment count is absent because no
        // comment was added.
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        assertEquals("3", result.getStringExtra("KEY_LIKE_COUNT"));
        assertEquals("1", result.getStringExtra("KEY_POST_LIKED_BY_USER"));
        assertNull(result.getStringExtra("KEY_COMMENT_COUNT"));
    }

    @Test
    public void likedByLineNamesTheLastLikerAndCountsTheOthers() throws Exception {
        show("2");
        // Post 2 has no likers, so the liked-by row starts hidden.
        assertEquals(View.GONE, v(R.id.view_detail).getVisibility());
        v(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("1"));
        assertEquals(View.VISIBLE, v(R.id.view_detail).getVisibility());
        assertEquals("Dana Kim", text(R.id.tv_like_detail));
        // Ann's like goes straight to the server, so the following click removes Dana's like and
        // leaves Ann as the one liker.
        UrlUtils.request(activity, "activityfeed/like", true, "registrant", "1", "postid", "2");
        v(R.id.view_like).performClick();
        waitFor(() -> text(R.id.tv_like).equals("1") && text(R.id.tv_like_detail).equals("Ann Lee"));
        assertEquals(0.2f, v(R.id.iv_like).getAlpha(), 0);
        // Without an active network the click is refused with a toast and no request.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        v(R.id.view_like).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disabledLikesHideTheLikeAndLikedByRows() throws Exception {
        // With this settings row in place the like button and the liked-by row with its separator
        // are hidden.
        sql("INSERT INTO activityfeedsettings VALUES (?, ?, ?)", "1", "1", "0");
        show("1");
        assertEquals(View.GONE, v(R.id.view_like).getVisibility());
        assertEquals(View.GONE, v(R.id.view_detail).getVisibility());
        assertEquals(View.GONE, v(R.id.view_detail_separator).getVisibility());
    }

    @Test
    public void aCommentFromTheComposerIsAppendedAndCounted() throws Exception {
        show("1");
        waitFor(() -> commentCount() == 20);
        v(R.id.view_reply).performClick();
        // The reply button starts the composer for a result, screen type 1, with the post id.
        Intent composer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLauncher.POST_SCREEN, composer.getStringExtra("screen"));
        assertEquals(1, composer.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("1", composer.getStringExtra("KEY_EXTRA_DATA"));
        // The composer returns the new comment as JSON, which the screen appends after the 20
        // loaded rows and adds to the reply count, 25 to 26.
        Intent data = new Intent().putExtra("type", "KEY_COMMENT_SUCCESS").putExtra("KEY_EXTRA_DATA",
                "{\"PostId\":\"c26\",\"FirstName\":\"Dana\",\"name\":\"Kim\",\"PostText\":\"Me too\"}");
        shadowOf(activity).receiveResult(composer, Activity.RESULT_OK, data);
        waitFor(() -> commentCount() == 21);
        assertEquals("26", text(R.id.tv_reply));
        comments().scrollToPosition(20);
        waitFor(() -> comments().findViewHolderForAdapterPosition(20) != null);
        assertEquals("Me too", row(20, R.id.tv_comment));
        activity.onBackPressed();
        // Going back hands the new comment count to the caller.
        assertEquals("26", shadowOf(activity).getResultIntent().getStringExtra("KEY_COMMENT_COUNT"));
    }

    @Test
    public void shareAsksForThePermissionThenSharesThePostUrl() throws Exception {
        show("1");
        // Item 77 is the share menu entry; with the permission not yet held it is requested under
        // the same code.
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(77));
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears the intent started alongside the permission request so the share chooser is the
        // next one checked.
        next();
        // A result of 0 is PERMISSION_GRANTED, which resumes the pending share.
        activity.onRequestPermissionsResult(77, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The share text is wrapped inside the chooser intent and built from the server base URL
        // plus the post id.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl() + "activityfeed2/event/1/post/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // Once the permission is held, the share button goes straight to the chooser with no
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        v(R.id.ll_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
    }

    @Test
    public void reportsThePostAndACommentToTheServer() throws Exception {
        show("1");
        waitFor(() -> commentCount() == 20);
        v(R.id.iv_report_abuse_post).performClick();
        confirmReport();
        waitFor(() -> server.reports().size() == 1);
        // A post report sends the post id with the signed-in registrant.
        assertEquals("1", server.reports().get(0).get("postid"));
        assertEquals("7", server.reports().get(0).get("registrant"));
        comments().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        confirmReport();
        waitFor(() -> server.reports().size() == 2);
        // A comment report sends the comment's own id, and the reported comment then leaves the
        // list, so c2 moves to row 0.
        assertEquals("c1", server.reports().get(1).get("postid"));
        waitFor(() -> comments().findViewHolderForAdapterPosition(0) != null && row(0, R.id.tv_comment).equals("c2"));
    }

    @Test
    public void tapsInAPostOpenTheirScreens() throws Exception {
        show("1");
        tapLink("#Kotlin");
        Intent feed = next();
        assertEquals(ActivityFeedFragment.class.getCanonicalName(), feed.getStringExtra("screen"));
        assertEquals("KEY_SOURCE_HASHTAG", feed.getStringExtra("type"));
        // The hashtag opens the feed filtered by the tag without its '#'.
        assertEquals("Kotlin", feed.getStringExtra("KEY_EXTRA_DATA"));
        tapLink("https://x.io/a");
        assertBrowser("https://x.io/a");
        tapLink("www.y.io");
        assertBrowser("http://www.y.io");
        tapLink("@Ann_Lee");
        // Mentions=1 routes @Ann_Lee to registrant 1's profile.
        assertScreen(ActivityLauncher.ATTENDEE_DETAIL, "id", "1");
        v(R.id.tv_like_detail).performClick();
        // The liked-by line opens the list of likers for post 1.
        assertScreen(ActivityLauncher.LIKED_BY, "KEY_EXTRA_DATA", "1");
        v(R.id.tv_name).performClick();
        assertScreen(ActivityLauncher.ATTENDEE_DETAIL, "id", "2");
        v(R.id.ll_profile_picture).performClick();
        assertScreen(ActivityLauncher.ATTENDEE_DETAIL, "id", "2");
        show("2");
        v(R.id.iv_post_image).performClick();
        Intent picture = next();
        assertEquals(ActivityLauncher.PROFILE, picture.getStringExtra("screen"));
        assertEquals("Ann", picture.getStringExtra("KEY_FIRST_NAME"));
        // Tapping the picture opens it full screen with the poster's first name and the image path
        // resolved against the server.
        assertEquals(server.baseUrl() + "images/stage.png", picture.getStringExtra("KEY_IMAGE_URL"));
        show("55");
        assertEquals("Open on Twitter", text(R.id.tv_social));
        v(R.id.view_on_social).performClick();
        // The link is built from the post's UserName and PostId.
        assertBrowser("https://twitter.com/devfan/status/55");
    }

    @Test
    public void hashtagsAndMentionsRouteBySourceType() throws Exception {
        show("55");
        tapLink("#tag");
        // On a Twitter post hashtags open Twitter's hashtag page and mentions open the post
        // itself.
        assertBrowser("https://twitter.com/hashtag/tag");
        tapLink("@Ann_Lee");
        assertBrowser("https://twitter.com/devfan/status/55");
        v(R.id.tv_name).performClick();
        // A Twitter author has no registrant profile, so tapping the name launches nothing.
        assertNull(next());
        show("pg_99");
        // On a Facebook post both hashtags and mentions open the post, whose address comes from
        // splitting the id pg_99 at the underscore.
        for (String link : new String[]{"#fb", "@Ann_Lee"}) {
            tapLink(link);
            assertBrowser("https://www.facebook.com/pg/posts/99");
        }
        v(R.id.view_on_social).performClick();
        assertBrowser("https://www.facebook.com/pg/posts/99");
        // Organizer posts route hashtags and mentions in the app like registrant posts, but the
        // organizer name opens nothing.
        show("5");
        tapLink("#news");
        assertEquals("news", next().getStringExtra("KEY_EXTRA_DATA"));
        tapLink("@Ann_Lee");
        assertScreen(ActivityLauncher.ATTENDEE_DETAIL, "id", "1");
        v(R.id.tv_name).performClick();
        assertNull(next());
        // Going offline blocks the in-app hashtag route with a toast and no launch.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapLink("#news");
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void aGuestIsAskedToLogIn() throws Exception {
        // Signing in with no arguments leaves a guest user.
        signIn();
        show("1");
        String login = Strings.getString("general_alert_message_login_required");
        for (int id : new int[]{R.id.view_like, R.id.view_reply, R.id.ll_share}) {
            // Resetting first makes each assertion see only the toast raised by that click.
            ShadowToast.reset();
            v(id).performClick();
            assertEquals(login, ShadowToast.getTextOfLatestToast());
        }
        // Mention taps are ignored for a guest.
        tapLink("@Ann_Lee");
        assertNull(next());
        activity.onBackPressed();
        // Nothing changed, so back returns RESULT_CANCELED rather than an update.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
