/*
 * Checks the activity feed screen in a Robolectric TCActivity against the posts, comments, people
 * and polls served by serve, plus rows written to the app's database. open serves the data, signs
 * in, opens the feed and waits for the first load, storing the activity and fragment that every
 * helper reads. row and text look rows up by adapter position, and result delivers a screen's
 * reply as if the started screen had finished. Tests that change the default time zone rely on the
 * After method to restore it, because post times are shown in the device zone.
 */
package com.melvovio.app.modules.activityFeed1;

import static android.os.Looper.getMainLooper;
import static com.melvovio.app.TestSupport.sql;
import static com.melvovio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestSupport;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app74477447.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import localization.Strings;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedFragmentTest {

    /**
     * Registrant 7 has a picture and registrant 3 has none, so 3's posts show initials.
     */
    private static final String PEOPLE = "registrant\tid=7\tfirstname=Dana\tname=Kim\timageurl=dana\n"
            + "registrant\tid=3\tfirstname=Cara\tname=Novak\n";
    /** Newest first: 4 (facebook) and 3 (twitter), both off by default, 2 (Dana's picture), 1 (Cara's speaker post). */
    private static final String DATA = PEOPLE
            + post(1, "RegistrantId=3\tSourceType=speaker\tPostText=Hi &amp; #Kotlin 100%\tLocation=Hall B\tLikers=3")
            + post(2, "RegistrantId=7\tSourceType=attendee\tPostText=Stage\tPostImage=stage\twidth=64\theight=64")
            + post(3, "UserName=devfan\tSourceType=twitter\tPostText=Tweet #kotlin @Cara_Novak\tMentions=3\tPostImage=bird")
            + post(4, "UserName=Page\tSourceType=facebook\tPostText=FB")
            + "comment\tPostId=11\tParent=1\tRegistrantId=7\tPostText=Yes\tTimeStampCreated=2024-05-14 08:20:00\n";
    /**
     * Captured when the class loads, so zone() can put it back and refresh DateUtils after each
     * test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    private StandInServer server;
    private TCActivity activity;
    private ActivityFeedFragment feed;
    /**
     * Counts adapter onChanged calls, so redrawAfter can tell a redraw happened even when the row
     * count stays the same.
     */
    private final AtomicInteger changes = new AtomicInteger();

    private static String post(int id, String fields) {
        // The post id also sets its time on 14 May 2024, at id / 60 hours and id % 60 minutes, so
        // a higher id is newer: post 1 is 00:01:00 and post 26 is 00:26:00.
        return String.format(Locale.ROOT, "post\tPostId=%d\tTimeStampCreated=2024-05-14 %02d:%02d:00\t%s\n", id, id / 60, id % 60, fields);
    }

    private static Bundle args(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            // Boolean values go in as booleans and all others as strings, as args("twitter", true)
            // needs.
            if (pairs[i + 1] instanceof Boolean) {
                b.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            } else {
                b.putString((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return b;
    }

    /** Opens the feed on the data as the user (a guest without one); null extras: TCActivity's start. */
    private void open(String data, Bundle extras, String... user) throws Exception {
        server = TestSupport.serve(data);
        TestSupport.signIn(user);
        // With null extras the activity starts on its own first screen, which f1 expects to be the
        // feed.
        ActivityController<TCActivity> c = extras == null ? Robolectric.buildActivity(TCActivity.class).setup()
                : TestSupport.open(ActivityFeedFragment.class, extras);
        activity = c.get();
        feed = TestSupport.screen(c);
        // pb_loading going GONE marks the end of the first load.
        waitFor(() -> v(R.id.pb_loading).getVisibility() == View.GONE);
        // The observer is only registered when rows exist, since rows() returns 0 for a missing
        // adapter.
        if (rows() > 0) {
            ((RecyclerView) v(R.id.rv_posts)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    changes.incrementAndGet();
                }
            });
        }
    }

    /** Does the action and waits until the list is redrawn, as a finished load does. */
    private void redrawAfter(Runnable action) throws Exception {
        int before = changes.get();
        action.run();
        // Waits for an onChanged later than the count taken before the action.
        waitFor(() -> changes.get() > before);
    }

    private String toastAfter(Runnable action) {
        // Resetting first means a null result says the action showed no toast.
        ShadowToast.reset();
        action.run();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void newPost(String json) {
        v(R.id.tv_post).performClick();
        // The post composer must have been started for a result; its success reply carries the new
        // post as JSON.
        result(startedScreen(ActivityLauncher.POST_SCREEN), "KEY_POST_SUCCESS", "KEY_EXTRA_DATA", json);
    }

    @After
    public void zone() {
        TimeZone.setDefault(ZONE);
        DateUtils.refresh();
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private int rows() {
        RecyclerView.Adapter<?> a = ((RecyclerView) v(R.id.rv_posts)).getAdapter();
        // A missing adapter counts as no rows.
        return a == null ? 0 : a.getItemCount();
    }

    private View row(int i, int id) {
        // Idling first lets pending layout run, so the holder at position i exists.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) v(R.id.rv_posts)).findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    private void tap(int i, int id) {
        row(i, id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent startedScreen(String screen) {
        // Takes the next screen started for a result and checks which screen its extras name.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        return intent;
    }

    /** The outline colour of the row's card as its drawable state holds it. */
    private int stroke(int i) throws Exception {
        // Reads the stroke colours from the card background's constant state by reflection and
        // returns their default colour.
        Object state = row(i, R.id.view_post_detail).getBackground().getConstantState();
        Field colors = state.getClass().getDeclaredField("mStrokeColors");
        colors.setAccessible(true);
        return ((ColorStateList) colors.get(state)).getDefaultColor();
    }

    private void result(Intent started, String type, String... extras) {
        Intent data = new Intent().putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        // Hands the reply to the activity as the RESULT_OK result for the started intent.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
    }

    private Menu menu() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void sortBy(int option) {
        // Item 1 opens the sort dialog, and option is the list index clicked; f3 uses 1 to sort by
        // popularity.
        feed.onOptionsItemSelected(menu().findItem(1));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, option, option);
    }

    private void scrollToEnd() {
        NestedScrollView scroller = v(R.id.scroller);
        // Scrolling to the top first makes the jump to the end a real scroll change, even when the
        // view already sits at the end.
        scroller.scrollTo(0, 0);
        shadowOf(getMainLooper()).idle();
        scroller.scrollTo(0, 1 << 20);
    }

    private static String json(String id, String first, String text, String time) {
        // A post in the shape the composer returns, with zero likes and replies.
        return "{\"PostId\":\"" + id + "\",\"FirstName\":\"" + first + "\",\"name\":\"\",\"PostText\":\"" + text
                + "\",\"SourceType\":\"\",\"LikeCount\":\"0\",\"Like\":\"0\",\"ReplyCount\":\"0\",\"TimeStampCreated\":\"" + time + "\"}";
    }

    @Test
    public void f1ShowsHeaderAndFirstPage() throws Exception {
        // Post times are read as UTC, so post 1 at 00:01 shows in Tokyo, nine hours ahead, as
        // 09:01.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        DateUtils.refresh();
        open(DATA, null, "7", "Dana", "Kim");
        // Waits for the header picture and the two posts shown by default, since the twitter and
        // facebook posts are off.
        waitFor(() -> "Image".equals(v(R.id.iv_profile_picture).getContentDescription()) && rows() == 2);
        assertEquals(View.GONE, v(R.id.tv_initial).getVisibility());
        // Row 0 is post 2, the newest shown: an attendee post with an image and no location or
        // source icon.
        assertEquals("Dana Kim", text(0, R.id.tv_name));
        assertEquals(View.VISIBLE, row(0, R.id.iv_post_image).getVisibility());
        assertEquals(View.GONE, row(0, R.id.tv_location).getVisibility());
        assertEquals(View.GONE, row(0, R.id.iv_profile_post_type).getVisibility());
        assertEquals("Cara Novak", text(1, R.id.tv_name));
        assertEquals("CN", text(1, R.id.tv_initial));
        // The &amp; entity is decoded for display.
        assertEquals("Hi & #Kotlin 100%", text(1, R.id.tv_post_text));
        assertEquals("14 May 2024, 09:01", text(1, R.id.tv_post_time));
        assertEquals("Hall B", text(1, R.id.tv_location));
        // The one liker and the one comment under post 1 make both counts 1.
        assertEquals("1", text(1, R.id.tv_like));
        assertEquals("1", text(1, R.id.tv_reply));
        assertEquals(View.GONE, row(1, R.id.iv_post_image).getVisibility());
        assertEquals(View.VISIBLE, row(1, R.id.iv_profile_post_type).getVisibility());
        // The attendee post's card has a white outline, while the speaker post's takes
        // actionImageOverlayColor.
        assertEquals(Color.WHITE, stroke(0));
        assertEquals(Strings.getColor("actionImageOverlayColor"), stroke(1));
        assertEquals(View.GONE, v(R.id.view_no_content).getVisibility());
    }

    @Test
    public void f2PagesAtRunningTotalAndRefreshes() throws Exception {
        StringBuilder data = new StringBuilder(PEOPLE);
        // 26 posts: the first page shows 25, P26 down to P2, and scrolling to the end brings P1.
        for (int i = 1; i <= 26; i++) {
            data.append(post(i, "RegistrantId=3\tPostText=P" + i));
        }
        open(data.toString(), args(), "7");
        assertEquals(25, rows());
        scrollToEnd();
        waitFor(() -> rows() == 26);
        assertEquals("P1", text(25, R.id.tv_post_text));
        // A refresh goes back to the first page of 25.
        feed.onRefresh();
        waitFor(() -> rows() == 25);
        // A view made again, as on a return from the back stack, gets the list again.
        activity.getSupportFragmentManager().beginTransaction().detach(feed).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(feed).commitNow();
        feed.onRefresh();
        waitFor(() -> rows() == 25);
    }

    @Test
    public void f3SortsByPopularity() throws Exception {
        open(DATA, args(), "7");
        assertEquals("Stage", text(0, R.id.tv_post_text));
        // Sorting by popularity puts post 1, with a like and a reply, ahead of post 2.
        sortBy(1);
        waitFor(() -> text(0, R.id.tv_post_text).startsWith("Hi"));
    }

    @Test
    public void f4AppliesFilters() throws Exception {
        open(DATA, args(), "7");
        // With these flags the feed is expected to hold the facebook post, which is newest, and
        // the speaker post.
        feed.applyFilters(false, false, true, false, true, false);
        waitFor(() -> rows() == 2 && text(0, R.id.tv_post_text).equals("FB"));
        assertEquals("Cara Novak", text(1, R.id.tv_name));
    }

    @Test
    public void f5LikesAsServerSays() throws Exception {
        // With twitter on, the rows are posts 3, 2 and 1, and the tweet at row 0 cannot be liked
        // or replied to.
        open(DATA, args("twitter", true), "7");
        assertFalse(row(0, R.id.view_like).isEnabled());
        assertFalse(row(0, R.id.view_reply).isEnabled());
        tap(2, R.id.view_like);
        // Each tap sends a like or an unlike, and the count follows the server: 1 to 2, then back.
        waitFor(() -> text(2, R.id.tv_like).equals("2"));
        assertEquals(1.0f, ((View) row(2, R.id.iv_like)).getAlpha(), 0);
        tap(2, R.id.view_like);
        waitFor(() -> text(2, R.id.tv_like).equals("1"));
    }

    @Test
    public void f6CommentAddsToReplyCount() throws Exception {
        open(DATA, args(), "7");
        tap(1, R.id.view_reply);
        Intent composer = startedScreen(ActivityLauncher.POST_SCREEN);
        // Screen type 1 with the post id opens the composer for a comment.
        assertEquals(1, composer.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("1", composer.getStringExtra("KEY_EXTRA_DATA"));
        // A comment success adds one to the reply count, 1 to 2, without a reload.
        result(composer, "KEY_COMMENT_SUCCESS");
        assertEquals("2", text(1, R.id.tv_reply));
    }

    @Test
    public void f7NewPostGoesFirst() throws Exception {
        open(DATA, args("id", "TOPIC_ID_GENERAL_"), "7");
        v(R.id.tv_post).performClick();
        Intent composer = startedScreen(ActivityLauncher.POST_SCREEN);
        // Screen type 2 with the topic id opens the composer for a new post.
        assertEquals(2, composer.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("TOPIC_ID_GENERAL_", composer.getStringExtra("KEY_EXTRA_DATA"));
        // The text arrives URL-encoded and is shown decoded, with the new post first.
        result(composer, "KEY_POST_SUCCESS", "KEY_EXTRA_DATA", json("99", "Dana", "New%20post", "2024-05-15 10:00:00"));
        assertEquals(3, rows());
        assertEquals("New post", text(0, R.id.tv_post_text));
        // A reply without name, source, like flag or time is still accepted, and the user's own
        // post can be liked.
        newPost("{\"PostId\":\"100\",\"FirstName\":\"Dana\",\"PostText\":\"Plain\",\"LikeCount\":\"0\",\"ReplyCount\":\"0\"}");
        assertEquals("Plain", text(0, R.id.tv_post_text));
        assertTrue(row(0, R.id.view_like).isEnabled());
    }

    @Test
    public void f8DetailResultUpdatesCounts() throws Exception {
        open(DATA, args(), "7");
        tap(1, R.id.tv_post_text);
        Intent detail = startedScreen(PostDetailFragment.class.getName());
        assertEquals("1", detail.getStringExtra("KEY_EXTRA_DATA"));
        assertTrue(detail.getBooleanExtra("shareEnabled", false));
        // The detail screen's reply sets the like and comment counts directly.
        result(detail, "KEY_UPDATE_POST", "KEY_LIKE_COUNT", "9", "KEY_COMMENT_COUNT", "4", "KEY_POST_LIKED_BY_USER", "1");
        assertEquals("9", text(1, R.id.tv_like));
        assertEquals("4", text(1, R.id.tv_reply));
    }

    @Test
    public void f9SharesAfterThePermission() throws Exception {
        open(DATA, args(), "7");
        // Row 0 is post 2, which has an image, so sharing asks for the storage permission first.
        tap(0, R.id.ll_share);
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Granting it continues the share: a chooser wraps an image share carrying the post's
        // link.
        activity.onRequestPermissionsResult(77, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl() + "activityfeed2/event/1/post/2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());
        // With the permission already held, sharing post 1, which has no image, goes straight to a
        // text share whose subject is the post text.
        shadowOf((Application) TCApplication.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(1, R.id.ll_share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Hi & #Kotlin 100%", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(server.baseUrl() + "activityfeed2/event/1/post/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void f10ReportHidesThePost() throws Exception {
        open(DATA, args(), "7");
        assertEquals(R.drawable.ic_report_abuse, shadowOf(((ImageView) row(1, R.id.iv_report_abuse_post)).getDrawable()).getCreatedFromResId());
        // Reporting post 1 removes it from the list and sends its id with the user's registrant.
        tap(1, R.id.iv_report_abuse_post);
        waitFor(() -> rows() == 1);
        assertEquals("Stage", text(0, R.id.tv_post_text));
        assertEquals("1", server.reports().get(0).get("postid"));
        assertEquals("7", server.reports().get(0).get("registrant"));
    }

    @Test
    public void f11PictureOpensViewer() throws Exception {
        open(DATA, args(), "7");
        // Bare image names resolve to baseUrl + images/ + name + .png, for both the poster's
        // picture and the post's image.
        tap(0, R.id.iv_post_image);
        Intent viewer = startedScreen(ActivityLauncher.PROFILE);
        assertEquals("Dana", viewer.getStringExtra("KEY_FIRST_NAME"));
        assertEquals("Kim", viewer.getStringExtra("KEY_LAST_NAME"));
        assertEquals(server.baseUrl() + "images/dana.png", viewer.getStringExtra("KEY_PROFILE_URL"));
        assertEquals(server.baseUrl() + "images/stage.png", viewer.getStringExtra("KEY_IMAGE_URL"));
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> polls() {
        return (RecyclerView.Adapter<RecyclerView.ViewHolder>) ((RecyclerView) v(R.id.recycle_view_poll)).getAdapter();
    }

    private String pollTitles() {
        StringBuilder titles = new StringBuilder();
        // Binds each poll into a fresh holder and joins the texts with ';', so two polls read
        // "Now;Always;" and a missing adapter reads "".
        for (int i = 0; polls() != null && i < polls().getItemCount(); i++) {
            RecyclerView.ViewHolder h = polls().createViewHolder(v(R.id.recycle_view_poll), 0);
            polls().bindViewHolder(h, i);
            titles.append(((TextView) h.itemView).getText()).append(';');
        }
        return titles.toString();
    }

    private static String utc(long offsetHours) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The current time shifted by whole hours and written in UTC, the form in which poll
        // windows are stored here.
        return f.format(System.currentTimeMillis() + offsetHours * 3_600_000L);
    }

    private static void poll(String id, String event, int feed, int active, String start, String end) {
        // The id also serves as the title, so pollTitles shows the ids; the two ints flag showing
        // in the feed and being active.
        sql("INSERT INTO votingpolls VALUES (?, ?, ?, ?, ?, ?, ?)", id, event, id, feed, active, start, end);
    }

    @Test
    public void f12FetchesAndShowsTheActivePolls() throws Exception {
        // Event 1's zone is UTC, so poll times are read in UTC.
        sql("INSERT INTO events VALUES (?, ?)", "1", "UTC");
        // A poll served with the other data is stored and shown once the load ends.
        open(DATA + "poll\tid=Open\teventid=1\ttitle=Open\tshowinactivityfeed=1\tisactive=1\tstartdate=0000-00-00 00:00:00\tenddate=0000-00-00 00:00:00\n", args(), "7");
        waitFor(() -> pollTitles().equals("Open;"));
        assertEquals(View.VISIBLE, v(R.id.rel_poll_vote).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.recycle_view_poll).getVisibility());
    }

    @Test
    public void f13HashtagFeed() throws Exception {
        open(DATA, args("type", "KEY_SOURCE_HASHTAG", "KEY_EXTRA_DATA", "kotlin"), "7");
        assertEquals(2, rows());
        Spanned tweet = (Spanned) ((TextView) row(0, R.id.tv_post_text)).getText();
        assertEquals("Tweet #kotlin @Cara_Novak", tweet.toString());
        assertEquals(2, tweet.getSpans(0, tweet.length(), ClickableSpan.class).length);
        assertEquals("Hi & #Kotlin 100%", text(1, R.id.tv_post_text));
        assertEquals(0, menu().size());
        assertFalse(((SwipeRefreshLayout) v(R.id.view_swipe_refresh)).isEnabled());
        assertEquals(View.GONE, v(R.id.view_add_post).getVisibility());
        assertEquals(View.GONE, v(R.id.iv_post_type).getVisibility());
        tap(0, R.id.iv_report_abuse_post);
        waitFor(() -> rows() == 1);
        assertEquals("Hi & #Kotlin 100%", text(0, R.id.tv_post_text));
    }

    @Test
    public void nextPageOffsetIsTheSumOfHeaderCountsAndARepeatedPostIsSkipped() throws Exception {
        // Post 0 is a tweet, the oldest post, hidden until the filters below show it.
        StringBuilder data = new StringBuilder(PEOPLE).append(post(0, "UserName=t\tSourceType=twitter\tPostText=T"));
        for (int i = 1; i <= 26; i++) {
            data.append(post(i, "RegistrantId=3\tPostText=P" + i));
        }
        open(data.toString(), args(), "7");
        // Adding a copy of post 1 locally makes 26 rows. The next page is asked from offset 25 and
        // returns P1, which is skipped as already shown, and the list is redrawn at 26.
        newPost(json("1", "Cara", "P1", "2024-05-14 00:01:00"));
        assertEquals(26, rows());
        redrawAfter(this::scrollToEnd);
        assertEquals(26, rows());
        // These flags bring the tweet in, so there are 27 posts, 25 of them on the first page.
        feed.applyFilters(true, true, true, true, false, false);
        waitFor(() -> rows() == 25);
        // The locally added post 99 adds a row but not to the offset, so the next page starts at
        // 25 and brings P1 and T: 26 + 2 = 28 rows, with T last.
        newPost(json("99", "Dana", "New", "2024-05-15 00:00:00"));
        redrawAfter(this::scrollToEnd);
        assertEquals(28, rows());
        assertEquals("T", text(27, R.id.tv_post_text));
    }

    @Test
    public void pollsShowOnlyInsideTheirWindowReadInTheEventZone() throws Exception {
        sql("INSERT INTO events VALUES (?, ?)", "1", "UTC");
        // Only Now, inside its window, and Always, with zero dates, are expected. The others have
        // ended, have not begun, are kept out of the feed, are inactive, belong to event 2 or have
        // an unreadable start.
        poll("Now", "1", 1, 1, utc(-1), utc(1));
        poll("Always", "1", 1, 1, "0000-00-00 00:00:00", "0000-00-00 00:00:00");
        poll("Ended", "1", 1, 1, utc(-3), utc(-2));
        poll("Later", "1", 1, 1, utc(2), utc(3));
        poll("NotInFeed", "1", 0, 1, utc(-1), utc(1));
        poll("Inactive", "1", 1, 0, utc(-1), utc(1));
        poll("Other", "2", 1, 1, utc(-1), utc(1));
        poll("Unreadable", "1", 1, 1, "today", utc(1));
        open(DATA, args(), "7");
        waitFor(() -> pollTitles().equals("Now;Always;"));
        // Without the event row the device zone, five hours ahead, is used: Now's window read as
        // local time ended four hours ago, leaving only Always.
        sql("DELETE FROM events");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        redrawAfter(feed::onRefresh);
        waitFor(() -> pollTitles().equals("Always;"));
    }

    @Test
    public void formatsNamesTimesAndTextAndPlacesNewPostsBySort() throws Exception {
        open(DATA, args("twitter", true), "7");
        sortBy(1);
        waitFor(() -> text(0, R.id.tv_post_text).startsWith("Hi"));
        // The name is trimmed, the &#39; entities decoded and the % left as is, and a time that
        // does not parse is shown as given; under popularity the new post, with no likes, goes
        // last.
        newPost(json("98", " Ann ", "100% sure &#39;ok&#39;", "yesterday"));
        assertEquals(4, rows());
        assertEquals("Ann", text(3, R.id.tv_name));
        assertEquals("A", text(3, R.id.tv_initial));
        assertEquals("yesterday", text(3, R.id.tv_post_time));
        assertEquals("100% sure 'ok'", text(3, R.id.tv_post_text));
        // Row 1 is the tweet, whose viewer takes the tweet's user name as first name.
        tap(1, R.id.iv_post_image);
        Intent viewer = startedScreen(ActivityLauncher.PROFILE);
        assertEquals("devfan", viewer.getStringExtra("KEY_FIRST_NAME"));
        assertEquals(server.baseUrl() + "images/bird.png", viewer.getStringExtra("KEY_IMAGE_URL"));
    }

    @Test
    public void guestAndOfflinePaths() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) TCApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline at open, a toast says so, and the two rows still show.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(DATA, args());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());
        assertEquals(View.GONE, v(R.id.tv_initial).getVisibility());
        // Offline, a like or a sort only shows the offline toast and leaves the order unchanged.
        assertEquals("No internet connection", toastAfter(() -> tap(1, R.id.view_like)));
        assertEquals("No internet connection", toastAfter(() -> sortBy(1)));
        assertEquals("Stage", text(0, R.id.tv_post_text));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, a guest's like, reply, share and new post each ask for a login and start
        // nothing.
        String login = "Please log in to continue";
        assertEquals(login, toastAfter(() -> tap(1, R.id.view_like)));
        assertEquals(login, toastAfter(() -> tap(1, R.id.view_reply)));
        assertEquals(login, toastAfter(() -> tap(1, R.id.ll_share)));
        assertEquals(login, toastAfter(() -> v(R.id.tv_post).performClick()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("1", text(1, R.id.tv_like));
    }

    @Test
    public void disabledLikesAndCommentsAndTheEmptyFeed() throws Exception {
        // With this settings row for event 1, the like and reply controls of posts are expected to
        // hide.
        sql("INSERT INTO activityfeedsettings VALUES (?, ?, ?)", "1", "1", "1");
        // Signed in as registrant 3, who has no picture, the header shows the initials CN.
        open(DATA, args(), "3");
        waitFor(() -> v(R.id.tv_initial).getVisibility() == View.VISIBLE);
        assertEquals("CN", ((TextView) v(R.id.tv_initial)).getText().toString());
        assertEquals(View.GONE, row(1, R.id.view_like).getVisibility());
        assertEquals(View.GONE, row(1, R.id.view_reply).getVisibility());
        // With people but no posts, the no-content view shows and the list is empty.
        open(PEOPLE, args(), "7");
        assertEquals(View.VISIBLE, v(R.id.view_no_content).getVisibility());
        assertEquals(0, rows());
    }
}
