/*
 * Shows an event's activity feed of posts, either for a topic or for a hashtag search, with a
 * horizontal row of live polls above it on the general feed. onCreate starts two AsyncTasks:
 * RegistrantLoadTask fills the header avatar, and PostLoadTask fetches a page through
 * ActivityFeedApi, formats each record on its worker thread and hands the list to onPostsLoaded.
 * onPostsLoaded merges that list into the posts field, which PostAdapter reads through a weak
 * reference. Paging is driven by the NestedScrollView reaching its bottom, with offsets taken from
 * the count record that leads each page. Sorting, applyFilters and pull to refresh restart loading
 * from the first page. Results from the composer and detail screens patch records in place and
 * then notify the adapter.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import session.FeatureFlags;
import database.Database;
import localization.Strings;
import polls.PollListAdapter;
import reporting.ReportViewModel;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.FeatureSwitch;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LabelUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AppSettings;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app74477447.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe refresh listener in topic mode, and passed as the listener to PollLoader
 * and PollListAdapter.
 */
public class ActivityFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, polls.SessionListener {
    /**
     * Used as the content description of the header avatar and, through PostAdapter, of each row's
     * images and icons.
     */
    private final String imageLabel = Strings.getString("general_label_image");
    /**
     * Offset sent with the next page request. 0 marks a first page, and onPostsLoaded then resets
     * totalPostCount instead of adding to it.
     */
    private int pageOffset = 0;
    /**
     * Either mostrecent or mostpopular, changed only by applySort. addNewPost also uses it to put
     * a new post at the top or at the end.
     */
    private String sortOrder = "mostrecent";
    /**
     * Replaced wholesale on a first page and set to null in onDestroyView. The adapter reads it through its
     * weak reference and shows zero rows while it is null.
     */
    private volatile List<DataRecord> posts = Collections.synchronizedList(new ArrayList<DataRecord>());
    private ImageView postTypeIcon;
    private RecyclerView pollList;
    // Filter flags of post types
    private boolean includeOrganizer = true;
    private boolean includeSpeaker = true;
    private boolean includeAttendee = true;
    private boolean includeTwitter = true;
    private boolean includeFacebook = true;
    /**
     * At most one PostLoadTask is tracked. A finished task stays here, so its page still counts
     * for the same-page check in startPostLoad and startHashtagLoad.
     */
    private RegistrantLoadTask registrantTask;
    private PostLoadTask postLoadTask;
    /**
     * Written by PostLoadTask.doInBackground from the event's activityfeedsettings row on its
     * worker thread. Read by PostAdapter when binding, to hide the like and reply buttons for the
     * whole feed.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    /**
     * Taken from the id argument. Null, empty or TOPIC_ID_GENERAL_ marks the general feed, the
     * only topic for which polls load.
     */
    private String topicId;
    /**
     * UTC parser for server timestamps, built in onCreate. formatPost uses it on PostLoadTask's
     * worker thread, and PostAdapter hides times while it is null.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Tinted post-type icons, created again by each PostLoadTask.doInBackground and chosen per row
     * by sourceType in onBindViewHolder.
     */
    private Drawable speakerIcon, attendeeIcon, facebookIcon, twitterIcon;
    private Drawable messageIcon, instagramIcon, organizerIcon;
    private View sideLine;
    private PostAdapter postAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView postPrompt;
    private RecyclerView postList;
    private TextView initialsView;
    private RoundedImageView profileImage;
    /**
     * commentPost is the record being commented on, and detailPost is the record open in the
     * detail screen. onActivityResult writes counts into them; they are the same objects held in
     * posts, so the row changes on the next notify.
     */
    private DataRecord commentPost, detailPost;
    /**
     * Saved while the permission request with code 77 is pending. onRequestPermissionsResult
     * consumes and clears these two fields.
     */
    private View pendingShareView;
    private DataRecord pendingSharePost;
    /**
     * Only one share runs at a time, because sharePost cancels this task before starting another.
     */
    private ShareHelper.ShareTask shareTask;
    /**
     * pollAdapter exists only once a poll load found at least one poll. refreshPolls uses that to
     * choose between building the row and updating it.
     */
    private PollListAdapter pollAdapter;
    private List<PollObject> polls;
    private boolean pollsEnabled;
    private RelativeLayout pollVoteLayout;
    /**
     * Set from the type argument in onCreate. Hashtag mode loads through the search constructor of
     * PostLoadTask, has no sort or filter items and no pull to refresh, and onPostsLoaded builds
     * no poll row in it.
     */
    private boolean isHashtagSource = false;
    private String hashtag;
    private ReportViewModel viewModel;
    private int textColor;
    /**
     * Read for this event in onCreateView. Decides whether rows show a share button, and is passed
     * on to the composer and detail screens.
     */
    private boolean shareEnabled = false;
    /**
     * totalPostCount is the running sum of KEY_POST_COUNT from each page's count record and
     * becomes the next pageOffset. socialPostCount holds the last page's KEY_POST_SOCIAL_COUNT.
     * Example: pages reporting 20 and then 15 give offsets 20 and then 35.
     */
    private int totalPostCount;
    private int socialPostCount;

    /**
     * Remembers the record so that a KEY_UPDATE_POST result can update its counts. Then opens the
     * detail screen with the PostId and whether sharing shows there.
     */
    private void openPostDetail(DataRecord record, boolean isShared) {
        detailPost = record;
        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", record.values.get("PostId"));
        intent.putExtra("shareEnabled", isShared);
        ActivityLauncher.open(getActivity(),
                intent,
                ActivityLauncher.REQUEST_POST_DETAIL,
                Strings.getString("attendee_title_detail"),
                ActivityLauncher.LaunchMode.Activity,
                true);
    }

    /**
     * Callers use screen type 1 for a comment (extra data is the PostId) and 2 for a new post
     * (extra data is topicId).
     */
    private void openComposer(int screenType, String activityTitle, String extraData) {

        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("shareEnabled", shareEnabled);
        intent.putExtra("KEY_EXTRA_DATA", extraData);
        ActivityLauncher.open(getActivity(),
                intent,
                ActivityLauncher.POST_SCREEN,
                activityTitle,
                ActivityLauncher.LaunchMode.Activity,
                true);
    }

    /**
     * Offers most recent as id 3 and most popular as id 4. The listener passes the chosen index to
     * applySort, which acts only on the values 3 and 4.
     */
    private void showSortDialog() {
        SortOption mostRecent = new SortOption(3, Strings.getString("activityfeed_action_most_recent"));
        SortOption mostPopular = new SortOption(4, Strings.getString("activityfeed_action_most_popular"));
        List<SortOption> sortOptions = new ArrayList<>(2);
        sortOptions.add(mostRecent);
        sortOptions.add(mostPopular);

        AppSettings.showOptions(getContext(), sortOptions, new AppSettings.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int index, String name) {
                applySortFromMenu(ActivityFeedFragment.this, index);
            }
        });
    }

    /**
     * Runs on PostLoadTask's worker thread for each loaded record, and on the main thread for a
     * new post from the composer. Adds FULL_NAME and rewrites TimeStampCreated from the UTC form
     * yyyy-MM-dd HH:mm:ss into DateUtils' display text. A field that fails to parse or decode is
     * left as it came.
     */
    private void formatPost(DataRecord record) {
        record.put("FULL_NAME", StringUtils.getFullName(record.values.get("FirstName"), record.values.get("name")));
        // Format timestamp
        String timeStamp = record.values.get("TimeStampCreated");
        if (!StringUtils.isEmpty(timeStamp)) {
            try {
                Date date = dateFormat.parse(timeStamp);
                timeStamp = DateUtils.formatTimestamp(date.getTime());
                record.put("TimeStampCreated", timeStamp);
            } catch (ParseException e) {
                // Keep original
            }
        }

        // URL-decode the post text
        String postText = record.values.get("PostText");
        if (!StringUtils.isEmpty(postText)) {
            try {
                // URLDecoder turns each %XX sequence into bytes read as UTF-8 and each plus sign
                // into a space.
                postText = URLDecoder.decode(postText, "UTF-8");
                record.put("PostText", postText);
            } catch (Exception e) {
                // Keep original
            }
        }
    }

    /**
     * Called from onResume and onRefresh. Offline or with polls switched off, nothing changes.
     * Otherwise the general feed starts a PollLoader with this fragment as its listener and shows
     * the poll layout, and any other topic hides the layout.
     */
    private void updatePollBanner() {
        if (!pollsEnabled) {
            return;
        }
        if (!NetworkUtils.isOnline()) {
            return;
        }
        if (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
            polls.PollLoader pollLoader = new polls.PollLoader(ActivityFeedFragment.this);
            pollLoader.load();
            pollVoteLayout.setVisibility(View.VISIBLE);
        } else {
            pollVoteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Triggered by the scroll listener at the bottom of the feed. The offset is the running post
     * count, so after pages counting 20 and 15 the next request starts at 35. posts is null after
     * onDestroyView, and no page is requested then.
     */
    private void loadNextPage() {
        if (posts == null) return;
        pageOffset = totalPostCount;
        if (isHashtagSource) {
            startHashtagLoad(false, pageOffset, sortOrder, hashtag, true);
        } else {
            // The last argument bypasses the same-page check when the previous page reported 25 or
            // more social posts. A request for the same offset then cancels and restarts the
            // tracked task instead of being skipped.
            startPostLoad(false, pageOffset, sortOrder,
                    includeOrganizer,
                    includeAttendee,
                    includeSpeaker,
                    includeFacebook,
                    includeTwitter,
                    false,
                    true,
                    socialPostCount >= 25);
        }
    }

    /**
     * Linear scan by PostId. Records that are null or lack PostId are skipped, never matched.
     */
    public static boolean containsPost(@NonNull List<DataRecord> posts, @NonNull String postId) {
        for (DataRecord post : posts) {
            if (post == null || !post.has("PostId")) {
                continue;
            }
            if (post.getString("PostId").equals(postId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads this event's active polls that are marked for the feed from the local votingpolls
     * table. Keeps those whose start and end window holds the current time.
     */
    private List<PollObject> loadActivePolls() {
        String query = "SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + AppConfig2.getInstance().getEventId();
        SQLiteDatabase db = Database.getDatabase();
        Cursor c = db.rawQuery(query, null);
        List<PollObject> allPolls = new PollObject().fromCursor(c);
        c.close();

        // Iterating a copy lets polls be removed from allPolls inside the loop without a
        // ConcurrentModificationException.
        ArrayList<PollObject> tempList = new ArrayList<>();
        tempList.addAll(allPolls);
        for (PollObject pollObject : tempList) {
            String startDate = pollObject.getStartDate();
            String endDate = pollObject.getEndDate();

            Date dateStart = null;
            Date dateEnd = null;
            // The parser reads times in UTC when the event row has a non-empty timezone. Otherwise
            // it uses the device's default zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            DataRecord event = Database.findRow("events",
                    "id",
                    AppConfig2.getInstance().getEventId());
            String timeZoneId = event.getString("timezone");
            if (!StringUtils.isEmpty(timeZoneId)) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // A poll with either date equal to the all-zero value has no window and is always
            // kept.
            if (!startDate.equalsIgnoreCase("0000-00-00 00:00:00") && !endDate.equalsIgnoreCase("0000-00-00 00:00:00")) {
                //creating Date from String
                try {
                    dateStart = format.parse(startDate);
                    dateEnd = format.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A window that can't be read can't be shown to hold now.
                    allPolls.remove(pollObject);
                    continue;
                }

                long startDateMillis = dateStart.getTime();
                long endDateMillis = dateEnd.getTime();
                long currentDateMillis = System.currentTimeMillis();


                // A poll is kept only when now is strictly after its start and strictly before its
                // end. With start 10:00 and end 12:00, now 11:00 keeps it; at exactly 12:00 the
                // difference is 0 and the poll is removed.
                if (!(currentDateMillis - startDateMillis > 0 && endDateMillis - currentDateMillis > 0)) {
                    allPolls.remove(pollObject);
                }
            }
        }

        return allPolls;
    }

    private boolean isLoggedIn() {
        return FeatureFlags.isLoggedIn(getContext());
    }

    /**
     * Uses the same skip rule as startPostLoad, without the bypass. A non-startup request for the
     * page already tracked is dropped; anything else cancels the tracked task and starts a search
     * task. The task executes with no parameters because the search branch of doInBackground reads
     * none.
     */
    private void startHashtagLoad(boolean startup, int page, String sortOrder, String hashtagQuery, boolean withMentions) {
        if (postLoadTask != null) {
            if (!startup && page == postLoadTask.getPage()) {
                AppLogger.Logger.debug("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            } else {
                postLoadTask.cancel(true);
                postLoadTask = null;
            }
        }
        postLoadTask = new PostLoadTask(this, page, sortOrder, hashtagQuery, startup, withMentions);
        postLoadTask.execute();
    }

    /**
     * startup marks a first page: its result replaces posts, and the task is always restarted.
     * Otherwise a request for the same page as the tracked task is skipped unless
     * bypassAlreadyLoading is set. The parameter order here is organizer, attendee, speaker,
     * facebook, twitter. The constructor takes organizer, speaker, attendee, facebook, twitter,
     * and the call below reorders them to match.
     */
    private void startPostLoad(boolean startup, int page, String sortOrder, boolean organizer, boolean attendee, boolean speaker, boolean facebook, boolean twitter, boolean showProgress, boolean withMentions, boolean bypassAlreadyLoading) {
        if (postLoadTask != null) {
            if (!startup && !bypassAlreadyLoading && page == postLoadTask.getPage()) {
                AppLogger.Logger.debug("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            } else {
                postLoadTask.cancel(true);
                postLoadTask = null;
            }
        }
        postLoadTask = new PostLoadTask(this, page, sortOrder, organizer, speaker, attendee, facebook, twitter, startup, showProgress, withMentions);
        // topicId reaches doInBackground as strings[0] and may be null for the unfiltered
        // feed.
        postLoadTask.execute(topicId);
    }

    /**
     * Example: ReplyCount 3 becomes 4. An empty or non-numeric count is left unchanged, and
     * nothing is redrawn.
     */
    private void incrementReplyCount() {
        // Manually increment comment count after new comment was posted
        if (commentPost == null) {
            return;
        }
        String commentString = commentPost.values.get("ReplyCount");
        if (StringUtils.isEmpty(commentString)) {
            return;
        }
        try {
            int commentCount = Integer.parseInt(commentString) + 1;
            commentPost.values.put("ReplyCount", String.valueOf(commentCount));
            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Acts only when the fragment in that container is a PostDetailFragment.
     */
    private void refreshPostDetail() {
        Fragment currentFragment = this.getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (currentFragment instanceof PostDetailFragment) {
            PostDetailFragment feedDetailFragment = ((PostDetailFragment) currentFragment);
            feedDetailFragment.refreshLikes();
        }
    }

    /**
     * Offline, a toast is shown and nothing is sent. Otherwise the request runs on a new thread
     * off the main thread. Which thread calls the listener is up to ActivityFeedApi.
     */
    private void likeInBackground(final Context context, final DataRecord post, final ActivityFeedApi.ResultListener listener) {
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedApi activityFeedApi = new ActivityFeedApi();
                activityFeedApi.likePost(context, post, listener);
            }
        }).start();
    }

    /**
     * Handles KEY_POST_SUCCESS. The composer's returned data is parsed and formatted like a loaded
     * post. It is inserted at the top under most-recent order or appended under most-popular, and
     * the no-content view is swapped for the data view.
     */
    private void addNewPost(String dataString) {
        ActivityFeedApi api = new ActivityFeedApi();
        DataRecord record = api.parsePost(dataString);
        formatPost(record);

        if (posts == null) {
            posts = new ArrayList<>();
        }
        if ("mostrecent" == sortOrder) {
            posts.add(0, record);
        } else {
            posts.add(posts.size(), record);
        }
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.view_no_content).setVisibility(View.GONE);
        view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        sideLine.setVisibility(View.VISIBLE);
        postTypeIcon.setVisibility(View.VISIBLE);
        // Passing false keeps the scroll position. If no adapter exists yet for this view, one is
        // created.
        refreshAdapter(false);
    }

    /**
     * Remembers the post so that a KEY_COMMENT_SUCCESS result can raise its ReplyCount. Then opens
     * the composer as screen type 1.
     */
    private void openComments(DataRecord record) {
        commentPost = record;
        openComposer(1, Strings.getString("activityfeed_action_comment"), record.values.get("PostId"));
    }

    /**
     * The share view must be the row's image-and-text container, which the adapter attaches to the
     * share button as a tag; any other view shows an error toast. When PermissionUtils reports
     * that a permission is needed, the share waits for onRequestPermissionsResult with code 77.
     */
    private void onShareClicked(DataRecord post, View shareView) {

        if (shareView.getId() != R.id.view_post_image_text) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (PermissionUtils.needsPermission(getActivity())) {
            pendingSharePost = post;
            pendingShareView = shareView;
            PermissionUtils.requestPermission(getActivity(), 77);
        } else {
            sharePost(post, shareView);
        }
    }

    /**
     * Logs the share and takes the image URL for picture posts only. Cancels any running share and
     * starts a ShareTask with the post's link. The task is given the image URL, which is empty for
     * other post types.
     */
    private void sharePost(DataRecord post, View shareView) {
        String postId = post.values.get("PostId");
        Analytics.instance.logEvent("sharepost", "post", postId);
        String postImageUrl = "";
        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            postImageUrl = post.values.get("PostImage");
        }

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        // The URL template takes the event id as %1$s and the PostId as %2$s. The extra empty
        // argument has no placeholder, and String.format ignores it.
        String sharingUrl = String.format(UrlUtils.getUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), AppConfig2.getInstance().getEventId(), post.getString("PostId"), "");

        shareTask = new ShareHelper.ShareTask(this, sharingUrl, shareView, post);
        shareTask.execute(postImageUrl);
    }

    /**
     * Shows the sort dialog only while both the view and the activity exist.
     */
    private void onSortClicked() {
        if (getView() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        showSortDialog();
    }

    /**
     * Both cases reset to the first page and reload with a progress dialog. Most popular needs a
     * connection: offline it shows a toast and leaves the order unchanged. Most recent has no such
     * check, and any other id does nothing.
     */
    private void applySort(int sortId) {

        switch (sortId) {
            case 3:
                this.sortOrder = "mostrecent";
                pageOffset = 0;
                startPostLoad(true, 0, this.sortOrder,
                        includeOrganizer,
                        includeAttendee,
                        includeSpeaker,
                        includeFacebook,
                        includeTwitter,
                        true,
                        false,
                        false);
                break;
            case 4:
                if (!NetworkUtils.isOnline()) {
                    Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                this.sortOrder = "mostpopular";
                pageOffset = 0;
                startPostLoad(true, 0, this.sortOrder,
                        includeOrganizer,
                        includeAttendee,
                        includeSpeaker,
                        includeFacebook,
                        includeTwitter,
                        true,
                        false,
                        false);
                break;
        }
    }

    /**
     * Applies a KEY_UPDATE_POST result to detailPost, writing only the values that came back
     * non-empty. Example: a like count of 5 and a liked value of 1, with no comment count, set
     * LikeCount and Like and leave ReplyCount as it was. With all three empty, nothing is redrawn.
     */
    private void updateCounts(String likeCount, String commentCount, @Nullable String iLike) {
        if (detailPost == null) {
            return;
        }
        if (StringUtils.isEmpty(likeCount) &&
                StringUtils.isEmpty(commentCount) &&
                StringUtils.isEmpty(iLike)) {
            return;
        }
        if (!StringUtils.isEmpty(likeCount)) {
            detailPost.values.put("LikeCount", likeCount);
        }
        if (!StringUtils.isEmpty(commentCount)) {
            detailPost.values.put("ReplyCount", commentCount);
        }
        if (!StringUtils.isEmpty(iLike)) {
            detailPost.values.put("Like", iLike);
        }
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds or rebuilds the horizontal poll row from loadActivePolls. With polls, it attaches a
     * paging snap helper and the adapter and shows the data view; with none, it hides the row.
     * Callers make sure getView() is not null first, because this method reads views from it.
     */
    private void setupPollList() {
        polls = new ArrayList<>();
        pollList.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        manager.setItemPrefetchEnabled(true);
        pollList.setLayoutManager(manager);
        pollList.setPadding(0, 0, 0, 5);
        polls = loadActivePolls();
        if (polls.size() > 0) {
            pollAdapter = new PollListAdapter(polls, this, getActivity(), "103", false);
            SnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
            // SnapHelper.attachToRecyclerView throws if the list already has an OnFlingListener.
            // Clearing the listener first lets this method run again on the same list.
            pollList.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(pollList);
            pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        layoutManager.getChildCount();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Every scroll event redraws all poll cards.
                    pollAdapter.notifyDataSetChanged();
                }
            });

            View view = getView();
            view.findViewById(R.id.view_no_content).setVisibility(View.GONE);
            view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            pollList.setAdapter(pollAdapter);
            pollList.setVisibility(View.VISIBLE);
        } else {
            pollList.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the adapter and a layout manager that never scrolls vertically: the
     * outer NestedScrollView does the scrolling, and its bottom triggers paging. Later calls
     * redraw, and for a first page they jump back to the top. resetScroll has no effect on the
     * first call.
     */
    private void refreshAdapter(boolean resetScroll) {
        if (postAdapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            postAdapter = new PostAdapter(this, textColor, shareEnabled, imageLabel);
            postList.setLayoutManager(linearLayoutManager);
            postList.setAdapter(postAdapter);
        } else {
            postAdapter.notifyDataSetChanged();
            if (resetScroll && postAdapter.getItemCount() > 0) {
                postList.scrollToPosition(0);
            }
        }
    }

    /**
     * Merges one page into posts. A page with no records goes to the first branch when it is a
     * first page or when nothing is shown yet, and the no-content view appears. Otherwise the
     * leading count record, if present, is consumed into the counters, and the rest replaces posts
     * on a first page or is appended on later ones. On the general, non-hashtag feed with polls
     * enabled, the poll row is rebuilt after every load.
     */
    private void onPostsLoaded(List<DataRecord> data, final boolean isFirstPage) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // Example: a later page that returns nothing while 30 posts are shown goes to the else
        // branch, adds nothing and keeps the list.
        if ((isFirstPage || posts == null || posts.isEmpty()) && (data == null || data.isEmpty())) {

            if (posts != null) {
                if (isFirstPage) {
                    if (data == null) {
                        posts.clear();
                    } else {
                        posts = data;
                    }
                } else if (data != null) {
                    posts.addAll(data);
                }
                refreshAdapter(isFirstPage);
            }
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.GONE);
            postTypeIcon.setVisibility(View.GONE);
        } else {
            // always clears the error view
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);

            // retrieve the count of posts and add new post count on load more
            if (posts == null) {
                posts = new ArrayList<>();
            }

            // remove the count item from the list of posts before updating the posts to be displayed
            if (data != null && !data.isEmpty() && (data.get(0).has("KEY_POST_COUNT") && data.get(0).has("KEY_POST_SOCIAL_COUNT"))) {
                // The count record is recognised only when it comes first and carries both keys.
                // It is removed before display, so it never becomes a row.
                int totalPost = Integer.valueOf(data.get(0).getStringOrDefault("KEY_POST_COUNT", "0"));
                socialPostCount = Integer.valueOf(data.get(0).getStringOrDefault("KEY_POST_SOCIAL_COUNT", "0"));

                // Example: a first page counting 20 sets the total to 20. A page at offset 20
                // counting 15 then raises it to 35, which becomes the next offset.
                if (pageOffset == 0) {
                    totalPostCount = totalPost;
                } else {
                    totalPostCount = totalPostCount + totalPost;
                }
                data.remove(0);
            }

            // A first page replaces the list object itself. If the page held only the count
            // record, an empty list is shown with the data view.
            if (isFirstPage) {
                posts = data;
            } else if (data != null) {
                // A one-record page is appended only if its PostId is not already shown. Larger
                // pages are appended without a duplicate check.
                if (data.size() == 1 && !containsPost(posts,data.get(0).getString("PostId"))){
                    posts.addAll(data);
                } else if (data.size() > 1){
                    posts.addAll(data);
                }
            }
            refreshAdapter(isFirstPage);
            if (isHashtagSource) {
                postTypeIcon.setVisibility(View.GONE);
            } else {
                postTypeIcon.setVisibility(View.VISIBLE);
            }
        }
        if (!isHashtagSource) {
            if (pollsEnabled && (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId))) {
                setupPollList();
            }
        }
    }

    /**
     * Fills the header avatar. The image from imageurl is used when present; otherwise the
     * initials of firstname and name are shown. A null result, as when the task found no fragment
     * or context, is only logged.
     */
    private void bindRegistrant(DataRecord registrant) {
        if (registrant == null) {
            AppLogger.Logger.debug("ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
            return;
        }
        String firstName = registrant.getString("firstname");
        String lastName = registrant.getString("name");
        String imageUrl = registrant.getStringOrDefault("imageurl", "");
        if (StringUtils.isEmpty(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            initialsView.setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
            ImageLoader.load(profileImage, imageUrl, R.drawable.icon_exhibitors);
            profileImage.setContentDescription(imageLabel);
        }
    }

    /**
     * Opens the profile screen for the post's author. Falls back to UserName as the first name
     * when both name fields are empty, and adds the post image URL only for picture posts.
     */
    private void openPostImage(DataRecord post) {
        Analytics.instance.logEvent("showpicture", "post", post.values.get("PostId"));
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getStringOrDefault("UserName", "");
        }
        String imageUrl = "";
        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            imageUrl = post.values.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }
        ActivityLauncher.open(getActivity(),
                intent,
                ActivityLauncher.PROFILE,
                " ",
                ActivityLauncher.LaunchMode.Activity,
                true);
    }

    /**
     * An empty result leaves the polls already shown in place. When no row is built yet (a first
     * load that found no polls), the general feed builds it now.
     */
    public void refreshPolls() {
        if (pollAdapter == null && !isHashtagSource && getView() != null) {
            setupPollList();
        } else if (pollAdapter != null) {
            polls = loadActivePolls();
            if (polls.size() > 0) {
                pollAdapter.setPolls(polls);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TrackingUtils.track(this, TrackingUtils.createInfo("103", "list", null));
    }

    /**
     * Only request code 0 is handled. commentPost and detailPost are cleared after the handlers use
     * them, whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    return;
                }
                String type = data.getStringExtra("type");
                if (StringUtils.isEmpty(type)) {
                    return;
                }
                // Each result type updates in place instead of reloading. A comment raises the
                // commented post's count, a new post is inserted, and a detail update copies
                // counts into the post that was opened.
                if ("KEY_COMMENT_SUCCESS".equals(type)) {
                    incrementReplyCount();
                } else if ("KEY_POST_SUCCESS".equals(type)) {
                    String dataString = data.getStringExtra("KEY_EXTRA_DATA");
                    addNewPost(dataString);
                } else if ("KEY_UPDATE_POST".equals(type)) {
                    String likeCount = data.getStringExtra("KEY_LIKE_COUNT");
                    String commentCount = data.getStringExtra("KEY_COMMENT_COUNT");
                    String iLike = data.getStringExtra("KEY_POST_LIKED_BY_USER");
                    updateCounts(likeCount, commentCount, iLike);
                }
            }
            commentPost = null;
            detailPost = null;
        }
    }


    /**
     * With setRetainInstance, the fragment object survives configuration changes while its view is
     * rebuilt. Fields such as the counters and the tracked tasks therefore stay set. The arguments
     * choose hashtag or topic mode and the post-type filters. Both the registrant load and the
     * first-page load start here, before any view exists, and onPostsLoaded ignores a result that
     * arrives while there is no view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders.of(getActivity()).get(ReportViewModel.class);
        if (getArguments() != null) {
            isHashtagSource = getArguments().getString("type", "").equals("KEY_SOURCE_HASHTAG");
            // Hashtag mode excludes Facebook and Twitter. Topic mode turns them off unless the
            // arguments turn them on. Without arguments, the field defaults include every type.
            if (isHashtagSource) {
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
                includeOrganizer = true;
                includeSpeaker = true;
                includeAttendee = true;
                includeFacebook = false;
                includeTwitter = false;
            } else {
                topicId = getArguments().getString("id");
                includeOrganizer = getArguments().getBoolean("organizer", true);
                includeSpeaker = getArguments().getBoolean("speaker", true);
                includeAttendee = getArguments().getBoolean("attendee", true);
                includeFacebook = getArguments().getBoolean("facebook", false);
                includeTwitter = getArguments().getBoolean("twitter", false);
            }
            Analytics.instance.logEvent("launcher", getArguments().getString("launcherid", null), "feed");
        }

        // formatPost needs this parser when the first PostLoadTask formats its records. It is
        // therefore built before that load is started below.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        registrantTask = new RegistrantLoadTask(this);
        registrantTask.execute();
        if (isHashtagSource) {
            startHashtagLoad(true, pageOffset, sortOrder, hashtag, true);
        } else {
            startPostLoad(true, pageOffset, sortOrder,
                    includeOrganizer,
                    includeAttendee,
                    includeSpeaker,
                    includeFacebook,
                    includeTwitter,
                    false,
                    false,
                    false);
        }
        // Set after the loads start but before onCreateView, which shows the poll layout based on
        // it. onPostsLoaded runs later on the main thread and also sees it set.
        pollsEnabled = FeatureSwitch.isEnabled("105") || FeatureSwitch.isEnabled("110");
    }

    /**
     * Hashtag mode has no sort or filter items. Ids 1 and 2 must match the cases in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isHashtagSource) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, Strings.getString("general_action_sort"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.icon_sessionfilter, Strings.getColor("navigationColor")));

        MenuItem filterItem = menu.add(Menu.NONE, 2, 1, Strings.getString("general_action_filter"));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_filter, Strings.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the header, list and poll views and shows the poll layout when polls are on. Reads the
     * text color and this event's share switch, and wires paging to the scroll view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profileImage = root.findViewById(R.id.iv_profile_picture);
        initialsView = root.findViewById(R.id.tv_initial);
        postList = root.findViewById(R.id.rv_posts);
        postPrompt = root.findViewById(R.id.tv_post);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);
        pollList = root.findViewById(R.id.recycle_view_poll);
        postList.setNestedScrollingEnabled(false);
        postTypeIcon = root.findViewById(R.id.iv_post_type);
        pollVoteLayout = root.findViewById(R.id.rel_poll_vote);
        LabelUtils.setLabel(root, R.id.no_content_text, "activityfeed_label_no_content_yet");

        int tintColor = Strings.getColor("actionImageOverlayColor");
        if (pollsEnabled) {
            pollVoteLayout.setVisibility(View.VISIBLE);
            postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.poll_icon_live, tintColor));
        }
        ViewUtils.applyFont((ViewGroup) root);
        textColor = Strings.getColor("textcolor");
        initialsView.setTextColor(textColor);
        sideLine = root.findViewById(R.id.side_line);
        shareEnabled = FeatureSwitch.isEnabledForEvent("103", AppConfig2.getInstance().getEventId());

        NestedScrollView nestedScrollView = root.findViewById(R.id.scroller);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scroll content, and diff is how far it can scroll.
                // Example: content 3000 px high in a 1800 px viewport gives 1200, so reaching
                // scrollY 1200 while moving down asks for the next page. Repeated events at the
                // bottom call loadNextPage again; the same-page check in the start methods drops
                // those repeats unless the bypass applies.
                View view = v.getChildAt(v.getChildCount() - 1);
                int diff = (view.getMeasuredHeight() - v.getMeasuredHeight());
                if (scrollY >= diff) {
                    if (scrollY>oldScrollY){
                        loadNextPageFromScroll(ActivityFeedFragment.this);
                    }
                }
            }
        });
        return root;
    }

    /**
     * Cancels both tasks. A cancelled PostLoadTask still closes its progress dialog in
     * onCancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        if (postLoadTask != null) {
            postLoadTask.cancel(true);
            postLoadTask = null;
        }
    }

    /**
     * The post adapter goes with its list, so refreshAdapter attaches a new one to the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postAdapter = null;
        pollAdapter = null;
        reportDialog = null;
        postTypeIcon = null;
        pollVoteLayout = null;
        sideLine = null;
        pollList = null;
        // With posts null, loadNextPage does nothing and getItemCount returns 0 until a first page
        // arrives.
        posts = null;
        polls = null;
    }

    /**
     * Item 1 opens sorting. Item 2 refreshes likes in a PostDetailFragment shown in contentbox1.
     * Both cases then pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onSortClicked();
                break;
            case 2:
                refreshPostDetail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 77) {
            // The post is shared only when the first result is granted. The saved post and view
            // are cleared in either case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePost(pendingSharePost, pendingShareView);
            }
            pendingSharePost = null;
            pendingShareView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // updatePollBanner depends on connectivity, so the banner is checked again each time the
        // screen resumes.
        updatePollBanner();
    }

    /**
     * Replaces the post-type filters and reloads from the first page with a progress dialog. The
     * parameters put twitter before facebook, the reverse of startPostLoad's order.
     */
    public void applyFilters(
            boolean organizer,
            boolean attendee,
            boolean speaker,
            boolean twitter,
            boolean facebook,
            boolean check
    ) {
        includeOrganizer = organizer;
        includeAttendee = attendee;
        includeSpeaker = speaker;
        includeTwitter = twitter;
        includeFacebook = facebook;
        pageOffset = 0;
        startPostLoad(true, 0, sortOrder,
                includeOrganizer,
                includeAttendee,
                includeSpeaker,
                includeFacebook,
                includeTwitter, true,
                false,
                false);
    }

    /**
     * Hashtag mode disables pull to refresh. Topic mode shows the add-post view and listens for
     * refresh. When logged in, the prompt opens the composer as screen type 2 with topicId;
     * otherwise it asks for login.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isHashtagSource) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        } else {
            view.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
            swipeRefresh.setOnRefreshListener(this);
        }
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        postPrompt.setText(Strings.getString("activityfeed_label_on_your_mind"));
        postPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLoggedIn(ActivityFeedFragment.this)) {
                    openComposerFromClick(ActivityFeedFragment.this, 2, Strings.getString("activityfeed_action_post"), topicId);
                } else {
                    requestLogin();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        pageOffset = 0;
        // Hashtag mode has no pull to refresh; a report's reload gets the hashtag's posts again.
        if (isHashtagSource) {
            startHashtagLoad(true, pageOffset, sortOrder, hashtag, true);
            return;
        }
        updatePollBanner();
        startPostLoad(true, pageOffset, sortOrder,
                includeOrganizer,
                includeAttendee,
                includeSpeaker,
                includeFacebook,
                includeTwitter,
                false,
                false,
                false);
        // The spinner stops at once, not when the load finishes. This load has its progress dialog
        // turned off.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Holds one row's views. The app font and text color are applied once, at creation, so binding
     * only sets content. The images and the report icon share the content description given by the
     * adapter, and the share icon gets the share label.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout postDetail;
        private RoundedImageView profileImage;
        private TextView initialsView;
        private TextView nameView;
        private MelvovioTextView postText;
        private ImageView postImage;
        private View likeButton;
        private ImageView likeIcon;
        private TextView likeCountView;
        private View replyButton;
        private ImageView replyIcon;
        private TextView replyCountView;
        private ImageView shareIcon;
        private ImageView postTypeIcon;
        private TextView timeView;
        private ImageView profileTypeIcon;
        private TextView locationView;
        private View postImageText;
        private View shareButton;
        private ImageView reportAbuseIcon;

        private PostViewHolder(View itemView, int textColor, String contentDescription, String shareDescription) {
            super(itemView);
            postDetail = itemView.findViewById(R.id.view_post_detail);
            profileImage = itemView.findViewById(R.id.iv_profile_picture);
            initialsView = itemView.findViewById(R.id.tv_initial);
            nameView = itemView.findViewById(R.id.tv_name);
            postText = itemView.findViewById(R.id.tv_post_text);
            postImage = itemView.findViewById(R.id.iv_post_image);
            likeButton = itemView.findViewById(R.id.view_like);
            likeIcon = itemView.findViewById(R.id.iv_like);
            likeCountView = itemView.findViewById(R.id.tv_like);
            replyButton = itemView.findViewById(R.id.view_reply);
            replyIcon = itemView.findViewById(R.id.iv_reply);
            replyCountView = itemView.findViewById(R.id.tv_reply);
            shareIcon = itemView.findViewById(R.id.iv_share);
            postTypeIcon = itemView.findViewById(R.id.iv_post_type);
            timeView = itemView.findViewById(R.id.tv_post_time);
            profileTypeIcon = itemView.findViewById(R.id.iv_profile_post_type);
            locationView = itemView.findViewById(R.id.tv_location);
            postImageText = itemView.findViewById(R.id.view_post_image_text);
            shareButton = itemView.findViewById(R.id.ll_share);
            reportAbuseIcon = itemView.findViewById(R.id.iv_report_abuse_post);

            ViewUtils.applyFont((ViewGroup) itemView);
            initialsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            postText.setTextColor(textColor);
            likeCountView.setTextColor(textColor);
            replyCountView.setTextColor(textColor);
            timeView.setTextColor(textColor);
            locationView.setTextColor(textColor);

            profileImage.setContentDescription(contentDescription);
            postImage.setContentDescription(contentDescription);
            postTypeIcon.setContentDescription(contentDescription);
            shareIcon.setContentDescription(shareDescription);
            reportAbuseIcon.setContentDescription(contentDescription);
        }
    }

    /**
     * Binds rows from the fragment's posts list, read through a weak reference on each call, and
     * acts as the click listener for every clickable part of a row. Each clickable view carries
     * its DataRecord as its tag, and onClick dispatches on the view id.
     */
    private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> implements View.OnClickListener {

        private int imageSize;
        private WeakReference<ActivityFeedFragment> fragmentRef;
        private String likedByText = Strings.getString("activityfeed_message_users_liked");
        private String commentedByText = Strings.getString("activityfeed_message_users_commented");
        private String shareLabel = Strings.getString("general_action_share");
        private String likeLabel = Strings.getString("general_action_like");
        private String commentLabel = Strings.getString("activityfeed_action_comment");
        private boolean showShareButton;
        private String screenType;
        private int textColor;

        private PostAdapter(ActivityFeedFragment fragment, int textColor, boolean isShared, String label) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
            this.showShareButton = isShared;
            // Side of the square used for portrait and square post images: screen width minus 40
            // dp. Example: a screen 1080 px wide where 40 dp is 120 px gives 960 by 960.
            imageSize = fragment.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
            screenType = label;
        }

        @NonNull
        @Override
        public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.layout_activity_feed_post, parent, false);
            return new PostViewHolder(itemView, textColor, screenType, shareLabel);
        }


        @Override
        public void onClick(View view) {
            if (fragmentRef.get() == null) {
                return;
            }
            // Views without a DataRecord tag are ignored.
            if (!(view.getTag() instanceof DataRecord)) {
                return;
            }
            DataRecord post = (DataRecord) view.getTag();
            switch (view.getId()) {
                case R.id.iv_post_image:
                    openImage(fragmentRef.get(), post);
                    break;
                case R.id.ll_share:
                    if (checkLoggedIn(fragmentRef.get())) {
                        // The share button's second tag holds the row's image-and-text view, which
                        // onShareClicked requires.
                        sharePostFromView(fragmentRef.get(), post, (View) view.getTag(R.id.view_post_image_text));
                    } else {
                        fragmentRef.get().requestLogin();
                    }
                    break;
                case R.id.tv_post_text:
                    openPostDetailFromClick(fragmentRef.get(), post, showShareButton);
                    break;
                case R.id.iv_report_abuse_post:
                    // The post is hidden through the shared ReportViewModel before the report task
                    // starts.
                    fragmentRef.get().viewModel.hidePost(post);
                    ReportAbuseTask reportAbuseTask = new ReportAbuseTask(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getCurrentUserId(), fragmentRef.get().reportDialog);
                    reportAbuseTask.execute();
                    break;
                case R.id.view_like:
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(fragmentRef.get().getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (checkLoggedIn(fragmentRef.get())) {
                        likePost(fragmentRef.get(), view.getContext().getApplicationContext(), post, new ActivityFeedApi.ResultListener() {
                            @Override
                            public void onResult(Object dataBefore, Object dataAfter) {
                                if (dataBefore == null || dataAfter == null) {
                                    return;
                                }
                                DataRecord recordBefore = null;
                                if (dataBefore instanceof DataRecord) {
                                    recordBefore = (DataRecord) dataBefore;
                                }
                                DataRecord recordAfter = null;
                                if (dataAfter instanceof DataRecord) {
                                    recordAfter = (DataRecord) dataAfter;
                                }
                                if (recordBefore == null || recordAfter == null) {
                                    return;
                                }
                                recordBefore.values.put("Like", recordAfter.values.get("Like"));
                                recordBefore.values.put("LikeCount", recordAfter.values.get("LikeCount"));
                                PostAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } else {
                        fragmentRef.get().requestLogin();
                    }
                    break;
                case R.id.view_reply:
                    if (checkLoggedIn(fragmentRef.get())) {
                        replyToPost(fragmentRef.get(), post);
                    } else {
                        fragmentRef.get().requestLogin();
                    }
                    break;
                default:
                    openPostDetailFromClick(fragmentRef.get(), post, showShareButton);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }
            // position indexes posts directly, so posts must not change between getItemCount and
            // binding without a notify.
            DataRecord post = fragmentRef.get().posts.get(position);
            String imageUrl;
            holder.postText.setModeType(2);
            holder.postText.setModeType(0);
            holder.postText.setModeType(4);
            // Mentions is a JSON array of objects with FirstName and name, and each becomes an @
            // token with spaces turned into underscores. Example: first name A B and last name C
            // give @A_B_C, and a last name C alone gives @C. Malformed JSON leaves the text
            // without mention handling.
            String mentions = post.values.get("Mentions");
            if (!StringUtils.isEmpty(mentions)) {
                try {
                    JSONArray jsonArray = new JSONArray(mentions);
                    if (jsonArray.length() > 0) {
                        ArrayList<String> mentionList = new ArrayList<>(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            StringBuilder mentionBuilder = new StringBuilder();
                            String firstName = obj.optString("FirstName");
                            if (!StringUtils.isEmpty(firstName)) {
                                mentionBuilder.append("@");
                                mentionBuilder.append(firstName);
                            }
                            String lastName = obj.optString("name");
                            if (!StringUtils.isEmpty(lastName)) {
                                if (StringUtils.isEmpty(mentionBuilder.toString())) {
                                    mentionBuilder.append("@");
                                } else {
                                    mentionBuilder.append("_");
                                }
                                mentionBuilder.append(lastName);
                            }
                            mentionList.add(mentionBuilder.toString().replaceAll(" ", "_"));
                        }
                        // Mode 5 and the custom pattern are set only when the post has at least
                        // one mention entry.
                        if (!mentionList.isEmpty()) {
                            holder.postText.setModeType(5);
                            holder.postText.setCustomPattern(mentionList);
                        }
                    }
                } catch (JSONException e) {
                    // No mentions
                }
            }

            String firstName = post.values.get("FirstName");
            String lastName = post.values.get("name");
            imageUrl = post.values.get("imageurl");
            if (StringUtils.isEmpty(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageLoader.load(holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
                }

            }
            holder.nameView.setText(post.values.get("FULL_NAME"));
            String postText = post.values.get("PostText");
            if (StringUtils.isEmpty(postText)) {
                holder.postText.setVisibility(View.GONE);
            } else {
                holder.postText.setVisibility(View.VISIBLE);
                postText = StringUtils.unescapeHtml(postText);
                // The apostrophe entity is replaced after unescapeHtml, so it is handled whether or
                // not unescapeHtml keeps it.
                if (postText.contains("&#39;")) {
                    postText = postText.replace("&#39;", "'");
                }
                holder.postText.setText(postText);
                holder.postText.setTag(post);
                holder.postText.setOnClickListener(this);
            }
            imageUrl = "";
            String type = post.values.get("Type");
            if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
                imageUrl = post.values.get("PostImage");
            }
            if (StringUtils.isEmpty(imageUrl)) {
                holder.postImage.setVisibility(View.GONE);
            } else {
                if (fragmentRef.get() != null) {
                    String imageWidth = post.values.get("width");
                    String imageHeight = post.values.get("height");
                    holder.postImage.setVisibility(View.VISIBLE);
                    // Any parse failure leaves both sizes at 0. A bad width throws before the
                    // height is read, and a bad height resets the width.
                    int iw = 0;
                    int ih = 0;
                    if (!StringUtils.isEmpty(imageWidth) && !StringUtils.isEmpty(imageHeight)) {
                        try {
                            iw = Integer.parseInt(imageWidth);
                            ih = Integer.parseInt(imageHeight);
                        } catch (NumberFormatException e) {
                            iw = 0;
                        }
                        // Images of unknown size and landscape images load at natural size.
                        // Portrait and square ones load into the fixed imageSize square. Example:
                        // 600 by 800 loads at imageSize by imageSize, while 800 by 600 loads
                        // plainly.
                        if (ih == 0 && iw == 0) {
                            ImageLoader.load(holder.postImage, imageUrl);
                        } else if (iw > ih) {
                            ImageLoader.load(holder.postImage, imageUrl);
                        } else {
                            ImageLoader.loadSized(holder.postImage, imageUrl, imageSize, imageSize);
                        }
                    } else {
                        ImageLoader.load(holder.postImage, imageUrl);
                    }
                }
                holder.postImage.setTag(post);
                holder.postImage.setOnClickListener(this);
            }

            // Location is URL-decoded for display only; the record keeps the raw value.
            String location = post.getStringOrDefault("Location", "");
            if (StringUtils.isEmpty(location)) {
                holder.locationView.setVisibility(View.GONE);
            } else {
                try {
                    location = URLDecoder.decode(location, "UTF-8");
                } catch (Exception e) {
                    // Keep original
                }
                holder.locationView.setVisibility(View.VISIBLE);
                holder.locationView.setText(location);
            }
            String sourceType = post.getStringOrDefault("SourceType", "");
            // Like button
            if (fragmentRef.get().likesDisabled) {
                holder.likeButton.setVisibility(View.GONE);
            } else {
                String countString = post.values.get("LikeCount");
                if (StringUtils.isEmpty(countString)) {
                    holder.likeButton.setVisibility(View.GONE);
                } else {
                    holder.likeButton.setVisibility(View.VISIBLE);
                    // Only instagram, twitter and facebook posts get a disabled button; an empty
                    // or other source type stays clickable.
                    switch (sourceType) {
                        case "instagram":
                        case "twitter":
                        case "facebook":
                            // Social media posts cannot be liked
                            holder.likeButton.setEnabled(false);
                            holder.likeButton.setOnClickListener(null);
                            break;
                        default:
                            holder.likeButton.setEnabled(true);
                            holder.likeButton.setOnClickListener(this);
                            break;
                    }
                    holder.likeButton.setTag(post);
                    holder.likeCountView.setText(countString);
                    holder.likeIcon.setContentDescription(likeLabel);
                    holder.likeButton.setContentDescription(String.format(likedByText, countString));
                }

                String likeString = post.values.get("Like");
                holder.likeButton.setVisibility(StringUtils.isEmpty(countString) ? View.GONE : View.VISIBLE);
                // Like 0, or no count, dims the icon to 20 percent. Like 1 shows it fully.
                if (StringUtils.isEmpty(countString) || "0".equals(likeString)) {
                    holder.likeIcon.setAlpha(0.2f);
                } else if ("1".equals(likeString)) {
                    holder.likeIcon.setAlpha(1.0f);
                }
            }

            if (fragmentRef.get().commentsDisabled) {
                holder.replyButton.setVisibility(View.GONE);
            } else {
                String countString = post.values.get("ReplyCount");
                if (StringUtils.isEmpty(countString)) {
                    holder.replyButton.setVisibility(View.GONE);
                } else {
                    holder.replyButton.setVisibility(View.VISIBLE);
                    switch (sourceType) {
                        case "instagram":
                        case "twitter":
                        case "facebook":
                            // Social media posts cannot be replied to
                            holder.replyButton.setEnabled(false);
                            holder.replyButton.setOnClickListener(null);
                            break;
                        default:
                            holder.replyButton.setEnabled(true);
                            holder.replyButton.setOnClickListener(this);
                            break;
                    }
                    holder.replyButton.setTag(post);
                    holder.replyButton.setContentDescription(String.format(commentedByText, countString));
                    holder.replyIcon.setContentDescription(commentLabel);
                    // The reply icon is always drawn dimmed.
                    holder.replyIcon.setAlpha(0.2f);
                    holder.replyCountView.setText(countString);
                }
            }

            if (showShareButton) {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setTag(post);
                holder.shareButton.setTag(R.id.view_post_image_text, holder.postImageText);
                holder.shareButton.setOnClickListener(this);
            } else {
                holder.shareButton.setVisibility(View.GONE);
            }

            String timeStamp = post.values.get("TimeStampCreated");
            // TimeStampCreated holds the display text made by formatPost, or the raw value if
            // parsing failed.
            if (StringUtils.isEmpty(timeStamp) || (fragmentRef.get().dateFormat == null)) {
                holder.timeView.setVisibility(View.GONE);
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(timeStamp);
            }

            GradientDrawable drawable = null;
            Drawable backgroundDrawable = holder.postDetail.getBackground();
            if (backgroundDrawable instanceof GradientDrawable) {
                // mutate gives this row its own drawable state, so changing the stroke does not
                // recolor other rows that share the same background.
                drawable = (GradientDrawable) backgroundDrawable.mutate();
                // Every row is reset to a white border first, and only speaker posts switch to the
                // overlay color below. Recycled rows therefore do not keep a speaker border.
                drawable.setStroke(2, Color.WHITE);
            }
            holder.profileTypeIcon.setVisibility(View.GONE);
            // The icons come from the last PostLoadTask.doInBackground. Empty or unknown source
            // types get the message icon.
            if (StringUtils.isEmpty(sourceType)) {
                holder.postTypeIcon.setImageDrawable(fragmentRef.get().messageIcon);
            } else {
                switch (sourceType) {
                    case "twitter":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().twitterIcon);
                        break;
                    case "instagram":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().instagramIcon);
                        break;
                    case "facebook":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().facebookIcon);
                        break;
                    case "attendee":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().attendeeIcon);
                        break;
                    case "speaker":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        holder.profileTypeIcon.setVisibility(View.VISIBLE);
                        holder.profileTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        if (drawable != null) {
                            int strokeColor = Strings.getColor("actionImageOverlayColor");
                            drawable.setStroke(2, strokeColor);
                        }
                        break;
                    case "organizer":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().organizerIcon);
                        break;
                    default:
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().messageIcon);
                        break;
                }
            }
            // Tapping anywhere else in the row opens the post detail through the default case of
            // onClick.
            holder.itemView.setTag(post);
            holder.itemView.setOnClickListener(this);
            holder.reportAbuseIcon.setTag(post);
            holder.reportAbuseIcon.setOnClickListener(this);
        }

        /**
         * Zero when the fragment is gone, or when posts was cleared in onDestroyView.
         */
        @Override
        public int getItemCount() {
            if (fragmentRef.get() == null) {
                return 0;
            }
            if (fragmentRef.get().posts == null) {
                return 0;
            }
            return fragmentRef.get().posts.size();
        }

    }

    /**
     * Loads one page in the background and holds the fragment weakly. onPostExecute passes the
     * list to onPostsLoaded with isRefresh as the first-page flag. The filter constructor serves
     * topic feeds. The hashtag constructor serves search and leaves the type flags and
     * showProgress false.
     */
    private static class PostLoadTask extends AsyncTask<String, Void, List<DataRecord>> {
        private WeakReference<ActivityFeedFragment> fragmentRef;
        private int page = 0;
        private String sortOrder = null;
        private ProgressDialog progressDialog;
        private boolean includeOrganizer;
        private boolean includeSpeaker;
        private boolean includeAttendee;
        private boolean includeFacebook;
        private boolean includeTwitter;
        private boolean isRefresh;
        private boolean showProgress;
        private String hashtagQuery;
        private boolean withMentions;

        private PostLoadTask(ActivityFeedFragment fragment, int page, String sortOrder, boolean includeOrganizer, boolean includeSpeaker, boolean includeAttendee, boolean includeFacebook, boolean includeTwitter, boolean isRefresh, boolean showProgress, boolean withMentions) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.page = page;
            this.sortOrder = sortOrder;
            this.includeOrganizer = includeOrganizer;
            this.includeSpeaker = includeSpeaker;
            this.includeAttendee = includeAttendee;
            this.includeFacebook = includeFacebook;
            this.includeTwitter = includeTwitter;
            this.isRefresh = isRefresh;
            this.showProgress = showProgress;
            this.withMentions = withMentions;
        }

        /**
         * This constructor will support the hashtag search only
         *
         * @param fragment     - Registered Fragment.
         * @param page         - Page offset
         * @param sortOrder    - Sort order
         * @param hashtag      - Search keyword
         * @param isRefresh    - Need to refresh search result.
         */
        private PostLoadTask(ActivityFeedFragment fragment, int page, String sortOrder, String hashtag, boolean isRefresh, boolean withMentions) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.page = page;
            this.sortOrder = sortOrder;
            this.isRefresh = isRefresh;
            this.hashtagQuery = hashtag;
            this.withMentions = withMentions;
        }

        /**
         * Besides fetching, it writes the feed's like and comment switches and the tinted type
         * icons into the fragment from this worker thread. It formats every record with formatPost
         * before returning. The topic feed reads its topic id from strings[0], while the search
         * branch uses hashtagQuery; a null or empty result is returned as it is.
         */
        @Override
        protected List<DataRecord> doInBackground(String... strings) {
            if (fragmentRef.get() == null) {
                return null;
            }
            DataRecord dr = Database.findRow("activityfeedsettings", "eventid", AppConfig2.getInstance().getEventId());
            // A missing setting counts as 0, so likes and comments stay on unless the row holds 1.
            String disableLikes = dr.getStringOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLikes);
            String disableComments = dr.getStringOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableComments);

            // Prepare icons for post type on each post item
            int tintColor = Strings.getColor("actionImageOverlayColor");
            fragmentRef.get().messageIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_message, tintColor);
            fragmentRef.get().twitterIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_twitter, tintColor);
            fragmentRef.get().facebookIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_facebook, tintColor);
            fragmentRef.get().instagramIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_instagram, tintColor);
            fragmentRef.get().speakerIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_speaker, tintColor);
            fragmentRef.get().attendeeIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_attendee, tintColor);
            fragmentRef.get().organizerIcon = ViewUtils.tintDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_news, tintColor);

            List<DataRecord> posts;
            if (StringUtils.isEmpty(hashtagQuery)) {
                // Perform normal activity feed
                ActivityFeedApi activityFeedApi = new ActivityFeedApi();

                posts = activityFeedApi.loadPosts(fragmentRef.get().getContext(),
                        strings[0],
                        sortOrder, String.valueOf(page), includeOrganizer, includeSpeaker, includeAttendee, includeTwitter, includeFacebook, withMentions);
            } else {
                // Perform search only
                ActivityFeedApi activityFeedApi = new ActivityFeedApi();
                posts = activityFeedApi.loadHashtagPosts(fragmentRef.get().getContext(),
                        sortOrder, String.valueOf(page), hashtagQuery, withMentions);

            }
            if (posts != null && !posts.isEmpty()) {


                for (DataRecord post : posts) {
                    formatPostFromTask(fragmentRef.get(), post);
                }
            }
            return posts;
        }

        public int getPage() {
            return page;
        }

        /**
         * Runs on the main thread before loading. Only loads started with showProgress show the
         * dialog, as sort and filter changes do, and the dialog uses the fragment's context.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(fragmentRef.get().getContext());
                    progressDialog.setMessage(Strings.getString("general_alert_message_loading"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(List<DataRecord> records) {
            super.onPostExecute(records);
            // When the fragment is gone, the result is dropped.
            if (fragmentRef.get() == null) {
                return;
            }
            if (showProgress && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
            notifyPostsLoaded(fragmentRef.get(), records, isRefresh);
        }

        /**
         * A cancelled task delivers no result and only closes its dialog.
         */
        @Override
        protected void onCancelled(List<DataRecord> dataRecords) {
            super.onCancelled(dataRecords);
            if (showProgress && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Fetches the registrant record through ActivityFeedApi.loadRegistrant off the main thread,
     * using the application context, and passes it to bindRegistrant. Returns null when the
     * fragment or its context is gone.
     */
    private class RegistrantLoadTask extends AsyncTask<Void, Void, DataRecord> {
        private WeakReference<ActivityFeedFragment> fragmentRef;

        public RegistrantLoadTask(ActivityFeedFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected DataRecord doInBackground(Void... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            if (fragmentRef.get().getContext() == null) {
                return null;
            }
            ActivityFeedApi activityFeedApi = new ActivityFeedApi();
            return activityFeedApi.loadRegistrant(fragmentRef.get().getContext().getApplicationContext());
        }

        @Override
        protected void onCancelled(DataRecord dataRecord) {
            super.onCancelled(dataRecord);
        }

        @Override
        protected void onPostExecute(DataRecord user) {
            super.onPostExecute(user);
            if (fragmentRef.get() == null) {
                return;
            }
            notifyRegistrantLoaded(fragmentRef.get(), user);
        }
    }

    /**
     * Static forwarding methods through which the adapter, the tasks and the listeners reach the
     * fragment's private instance methods. Each one passes its arguments through unchanged.
     */
    static void loadNextPageFromScroll(ActivityFeedFragment fragment) {
        fragment.loadNextPage();
    }

    static boolean checkLoggedIn(ActivityFeedFragment fragment) {
        return fragment.isLoggedIn();
    }

    static void likePost(ActivityFeedFragment fragment, Context context, DataRecord post, ActivityFeedApi.ResultListener listener) {
        fragment.likeInBackground(context, post, listener);
    }

    static void replyToPost(ActivityFeedFragment fragment, DataRecord post) {
        fragment.openComments(post);
    }

    static void sharePostFromView(ActivityFeedFragment fragment, DataRecord post, View shareView) {
        fragment.onShareClicked(post, shareView);
    }

    static void applySortFromMenu(ActivityFeedFragment fragment, int sortId) {
        fragment.applySort(sortId);
    }

    /**
     * The refresh flag becomes isFirstPage in onPostsLoaded, so a startup load replaces the list
     * instead of appending.
     */
    static void notifyPostsLoaded(ActivityFeedFragment fragment, List<DataRecord> posts, boolean refresh) {
        fragment.onPostsLoaded(posts, refresh);
    }

    static void notifyRegistrantLoaded(ActivityFeedFragment fragment, DataRecord user) {
        fragment.bindRegistrant(user);
    }

    static void openImage(ActivityFeedFragment fragment, DataRecord post) {
        fragment.openPostImage(post);
    }

    static void openPostDetailFromClick(ActivityFeedFragment fragment, DataRecord post, boolean isShared) {
        fragment.openPostDetail(post, isShared);
    }

    static void openComposerFromClick(ActivityFeedFragment fragment, int screenType, String activityTitle, String extraData) {
        fragment.openComposer(screenType, activityTitle, extraData);
    }

    static void formatPostFromTask(ActivityFeedFragment fragment, DataRecord post) {
        fragment.formatPost(post);
    }

}
