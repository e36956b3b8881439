/*
 * Shows one activity-feed post with its comments and lets the user like it, comment on it, share
 * it, report it and follow links from it. onCreate reads the post id and starts a
 * LoadCommentsTask. That task loads the feed settings off the main thread, publishes the post to
 * bindPost, and then hands a page of comments to showComments. The fragment owns the comments list
 * and CommentAdapter reads it by position, so new rows appear by appending to that list and
 * notifying the adapter. Like counts, comment counts and the user's like flag changed during the
 * visit are returned to the calling activity in onBackPressed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.CalendarUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.ShareSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app74477447.R;
import database.Database;
import session.FeatureFlags;
import localization.Strings;
import reporting.ReportViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The single in-flight load. loadComments cancels or reuses it by page, so two loads for the
     * same page never run at once, and onDestroy cancels it.
     */
    private LoadCommentsTask commentsTask;

    /**
     * Taken from the KEY_EXTRA_DATA argument; an empty value makes onCreate finish the host
     * activity.
     */
    private String postId;
    /**
     * Set only by bindPost, so it stays null until the first post load arrives; click handlers
     * check it before acting.
     */
    private DataRecord post;
    /**
     * UTC parser built in onCreate and shared with CommentAdapter for comment timestamps.
     */
    private SimpleDateFormat dateFormat;

    private TextView initialText;
    private RoundedImageView profileImage;
    private TextView nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View likeView;
    private ImageView likeIcon;
    private TextView likeCountText;
    private View replyView;
    private ImageView replyIcon;
    private TextView replyCountText;
    private View shareView;
    private ImageView shareIcon;
    private ImageView postTypeIcon;
    private ImageView reportIcon;
    private TextView postTimeText;
    private TextView commentCountText;
    private RecyclerView commentsList;
    private TextView locationText;
    private TextView likedByText;
    private ImageView likedByIcon;

    private View postImageTextView;
    private ShareHelper.ShareTask shareTask;

    /**
     * Read from the arguments; it controls both the share button in the post view and the share
     * menu item.
     */
    private boolean shareEnabled = false;
    /**
     * Both flags are set by LoadCommentsTask from the event's feed settings before the post is
     * bound; a stored value of "1" hides the like or reply section.
     */
    private boolean likesDisabled;
    private boolean commentsDisabled;

    private HashMap<String, String> mentionIds;
    /**
     * Every loaded comment in display order. CommentAdapter reads this list directly and onDestroy
     * drops it.
     */
    private List<DataRecord> comments;
    private CommentAdapter commentAdapter;

    private int textColor;
    /**
     * Set when the user starts dragging and cleared when a next page is requested, so one drag
     * triggers at most one page load.
     */
    private boolean canLoadMore;
    private int firstVisibleItem, visibleCount, totalItemCount;

    /**
     * Holds the post while the share permission request is open; onRequestPermissionsResult shares
     * it on grant and clears it in either case.
     */
    private DataRecord pendingPost;
    private ReportViewModel viewModel;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * The value passed as the page argument: zero for the first page, otherwise the number of
     * comments already held.
     */
    private int loadedCount = 0;

    /**
     * Values changed during this visit and sent to the caller on back; null means unchanged.
     */
    private String likeCount, commentCount, likedByUser;

    /**
     * Requests the next batch using the current list size as the page value, so with 20 comments
     * held the task asks for page "20". Returns early when no list exists yet, since nothing has
     * loaded.
     */
    private void loadNextPage() {
        if (comments == null) return;
        loadedCount = comments.size();
        loadComments(false, false, loadedCount);
    }

    private boolean isLoggedIn() {
        return FeatureFlags.isLoggedIn(getContext());
    }

    /**
     * A running task is cancelled and replaced when a visible reload is asked for or when it is
     * loading a different page. A quiet request for the page already loading is dropped. Example:
     * two scrolls to the bottom with 20 comments held both ask for page 20, and the second call
     * returns at the skip branch. showPostNow makes the task fetch and bind the post before the
     * comments.
     */
    private void loadComments(boolean showLoading, boolean showPostNow, int page) {
        if (commentsTask != null) {
            if (showLoading || page != commentsTask.getPage()) {
                commentsTask.cancel(true);
                commentsTask = null;
            } else {
                AppLogger.Logger.debug("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }
        commentsTask = new LoadCommentsTask(this, showPostNow, page);
        commentsTask.execute(postId);
    }

    private boolean isAppInstalled(Context ctx, String packageName) {
        return false;
    }

    /**
     * Opens another feed screen filtered to this hashtag; the name arrives without its leading
     * marker character.
     */
    private void openHashtagFeed(String hashtagName) {
        Intent i = new Intent();
        i.putExtra("type", "KEY_SOURCE_HASHTAG");
        i.putExtra("KEY_EXTRA_DATA", hashtagName);
        ActivityLauncher.open(getActivity(), i, ActivityFeedFragment.class.getCanonicalName(), Strings.getString("attendee_title_detail"),
                ActivityLauncher.LaunchMode.Activity, true);
    }

    private void openTwitterHashtag(String hashtag) {
        String twitterHashTagUrl = "https://twitter.com/hashtag/" + hashtag;
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ShareSettings.Tracker.setSharing(getContext(), true);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setPackage("com.twitter.android");
            twitterIntent.setData(Uri.parse(twitterHashTagUrl));
            openInBrowser(twitterHashTagUrl);
        } else {
            openInBrowser(twitterHashTagUrl);
        }
    }

    private void openFacebookPost(String[] postIds) {
        // The id must have a page part and a post part. Example: "123_456" builds a URL with 123
        // as the page and 456 as the post; fewer than two parts opens nothing.
        if (postIds == null || 2 > postIds.length) return;
        String facebookPostUrl = String.format("https://www.facebook.com/%1$s/posts/%2$s", postIds[0], postIds[1]);
        if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
            ShareSettings.Tracker.setSharing(getContext(), true);
            Intent fbIntent = new Intent(Intent.ACTION_VIEW);
            fbIntent.setPackage("com.facebook.katana");
            fbIntent.setData(Uri.parse(facebookPostUrl));
            openInBrowser(facebookPostUrl);
        } else {
            openInBrowser(facebookPostUrl);
        }
    }

    private void openTwitterStatus(String twitterID, String tweetID) {
        // Returns without opening anything when either the account or the status id is empty.
        if (StringUtils.isEmpty(twitterID) || StringUtils.isEmpty(tweetID)) return;
        String twitterPostUrl = String.format("https://twitter.com/%1$s/status/%2$s", twitterID, tweetID);
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ShareSettings.Tracker.setSharing(getContext(), true);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setPackage("com.twitter.android");
            twitterIntent.setData(Uri.parse(twitterPostUrl));
            openInBrowser(twitterPostUrl);
        } else {
            openInBrowser(twitterPostUrl);
        }
    }

    private void openMentionedAttendee(String userName, int position) {
        // Looks up the tapped token in mentionIds; a token with no recorded id shows the generic
        // error toast.
        String id = mentionIds != null ? mentionIds.get(userName) : null;
        if (StringUtils.isEmpty(id)) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }

        // When the login mode is "loginenabled" and the user is not logged in, it returns silently
        // instead of opening the profile.
        if (!FeatureFlags.isLoggedIn(getContext()) && FeatureFlags.getLoginMode(getContext()).equals("loginenabled")) {
            AppLogger.Logger.debug("Leaderboard", "No permission for details");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("id", id);
        ActivityLauncher.open(getActivity(), intent, ActivityLauncher.ATTENDEE_DETAIL, Strings.getString("attendee_title_detail"));
    }

    private void openFacebookPostById(String userName) {
        // For social posts the PostId field holds the id pair joined by an underscore; it is split
        // here and passed on.
        String facebookPostId = post.values.get("PostId");
        if (StringUtils.isEmpty(facebookPostId)) return;
        String postIds[] = facebookPostId.split("_");
        openFacebookPost(postIds);
    }

    private void openTwitterStatusById(String tweetID) {
        // Builds the status link from the post's own PostId and UserName fields.
        String twitterPostId = post.values.get("PostId");
        String twitterUserId = post.values.get("UserName");
        openTwitterStatus(twitterUserId, twitterPostId);
    }

    private void openInBrowser(String socialPostUrl) {
        // Checks run in order: an empty URL gives the generic error, no network gives the offline
        // message, and only then is the trimmed link opened.
        if (StringUtils.isEmpty(socialPostUrl)) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        CalendarUtils.openLink(getActivity(), socialPostUrl.trim());
    }

    /**
     * Called when the comment screen reports success; commentJson is the returned comment data
     * that parsePost turns into a record.
     */
    private void onCommentAdded(String commentJson) {
        if (post == null) return;

        // The new comment is added only when the post carries a ReplyCount; a missing count
        // returns before the list is touched.
        String totalCommentsCountValue = post.values.get("ReplyCount");
        if (StringUtils.isEmpty(totalCommentsCountValue)) return;

        try {
            // Example: ReplyCount "4" becomes 5, is stored in the post, shown on screen, and later
            // copied to commentCount for the back result. A non-numeric count throws here before
            // anything changes, and the catch skips the whole update.
            int totalCommentsCount = Integer.parseInt(totalCommentsCountValue) + 1;
            //increase the count internally
            post.values.put("ReplyCount", String.valueOf(totalCommentsCount));
            //increase the count shown on screen
            replyCountText.setText(String.valueOf(totalCommentsCount));
            replyIcon.setAlpha(0.2f);

            ActivityFeedApi api = new ActivityFeedApi();
            // The single parsed comment goes through showComments with isFirstPage false, so it is
            // appended after the existing comments.
            DataRecord comment = api.parsePost(commentJson);
            List<DataRecord> comments = new ArrayList<>();
            comments.add(comment);
            showComments(comments, false);
            commentCount = post.values.get("ReplyCount");
        } catch (NumberFormatException e) {
            //do nothing
        }
    }

    /**
     * Runs the like request on a new thread so the caller returns at once; the result comes back
     * only through the listener.
     */
    private void likePostInBackground(final Context ctx, final DataRecord post, final ActivityFeedApi.ResultListener listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ActivityFeedApi feedApi = new ActivityFeedApi();
                feedApi.likePost(ctx, post, listener);
            }
        });
        thread.start();
    }

    private void toggleLike(final DataRecord targetPost) {
        // Checks connectivity first and then fires the request; the screen updates only when the
        // listener receives both an updated post and a like-state record.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        //initiate the like operation in a background thread
        likePostInBackground(getContext().getApplicationContext(), targetPost, new ActivityFeedApi.ResultListener() {
            @Override
            public void onResult(Object updatedPost, Object likeResult) {
                // Both results must be DataRecord instances; a null or any other type makes the
                // callback do nothing.
                if (null == updatedPost || null == likeResult) return;
                DataRecord post = null;
                if (updatedPost instanceof DataRecord) post = (DataRecord) updatedPost;
                if (!(likeResult instanceof DataRecord)) return;
                DataRecord likeState = (DataRecord) likeResult;
                if (post == null) return;

                //update the post from the like result
                post.values.put("Like", likeState.values.get("Like"));
                // The count and last liker are copied along with the flag, because bindLikes reads
                // all three to build the like row.
                post.values.put("LikeCount", likeState.values.get("LikeCount"));
                post.values.put("LastLike", likeState.values.get("LastLike"));

                // These two fields feed onBackPressed, so the calling screen can show the new like
                // state.
                likedByUser = likeState.values.get("Like");
                likeCount = likeState.values.get("LikeCount");

                //update the view section
                bindLikes(post);
            }
        });
    }

    private void openCommentScreen(DataRecord post) {
        // Passes screen type 1 and the post id to the post screen, titled with the comment action
        // label.
        openPostScreen(1, Strings.getString("activityfeed_action_comment"), post.values.get("PostId"));
    }

    private void sharePost(DataRecord post) {
        // When the platform check says a permission is missing, the post is parked in pendingPost
        // under request code 77 and the share continues in onRequestPermissionsResult.
        if (PermissionUtils.needsPermission(getActivity())) {
            pendingPost = post;
            PermissionUtils.requestPermission(getActivity(), 77);
        } else {
            startShareTask(post);
        }
    }

    private void startShareTask(DataRecord post) {
        // Only picture posts pass their image URL to the share task; other types pass an empty
        // string. Any earlier share task is cancelled first, so only one runs.
        Analytics.instance.logEvent("share", "post", postId);

        String postType = post.values.get("Type");
        String postImage = StringUtils.isEmpty(postType) ? "" : ("picture".equals(postType) ? post.values.get("PostImage") : "");

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        String baseUrl = UrlUtils.getUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        // The URL pattern has two placeholders, filled with the event id and the post id;
        // String.format ignores the third argument.
        String shareUrl = String.format(baseUrl, AppConfig2.getInstance().getEventId(), post.getString("PostId"), "");
        shareTask = new ShareHelper.ShareTask(this, shareUrl, postImageTextView, post);
        shareTask.execute(postImage);
    }

    /**
     * Appends a batch to the shared comment list. isFirstPage true means a fresh first page, so the
     * old list is cleared first; false means a further page or a single new comment, appended at
     * the end.
     */
    private void showComments(List<DataRecord> comments, boolean isFirstPage) {
        // A null or empty batch returns at once, so a load that yields nothing leaves the current
        // list and adapter unchanged.
        if (comments == null || comments.isEmpty()) return;

        commentCountText.setVisibility(View.VISIBLE);
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }
        if (isFirstPage) {
            this.comments.clear();
        }
        this.comments.addAll(comments);
        // The adapter and scroll listener are created once, on the first non-empty batch. Later
        // batches only notify, since the adapter reads this.comments live.
        if (commentAdapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(layoutManager);
            // Nested scrolling is off; the list scrolls by itself below the post, which drives paging.
            commentsList.setNestedScrollingEnabled(false);

            commentAdapter = new CommentAdapter(this, textColor);
            commentsList.setAdapter(commentAdapter);
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                        canLoadMore = true;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Paging runs only on downward scrolls. Example: first visible 15, 5 children
                    // and 20 items gives 15 + 5 >= 20, so during a drag the next page is requested
                    // once.
                    if (dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleCount = layoutManager.getChildCount();

                        if (canLoadMore && (firstVisibleItem + visibleCount) >= totalItemCount) {
                            canLoadMore = false;
                            loadNextPage();
                        }
                    }
                }
            });
        } else {
            commentAdapter.notifyDataSetChanged();
        }
    }

    private void bindPost(DataRecord post) {
        // Fills every part of the post view from the record and keeps it in this.post for later
        // clicks. It returns without storing anything if the view has not been created yet.
        if (post == null || getView() == null) return;

        // Swaps the loading indicator for the content on a successful bind.
        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        this.post = post;

        String firstName = post.values.get("FirstName");
        // The "name" field is used as the last name throughout, both here and in the comment rows.
        String lastName = post.values.get("name");
        String mentions = post.values.get("Mentions");

        // Mentions arrive as a JSON array; each entry becomes a token the text view can match, and
        // its id is recorded for taps. Malformed JSON skips mention linking but leaves the rest of
        // the bind intact.
        if (!StringUtils.isEmpty(mentions)) {
            try {
                JSONArray mentionArray = new JSONArray(mentions);
                int mentionCount = mentionArray.length();

                if (mentionCount > 0) {
                    mentionIds = new HashMap<>(mentionCount);
                    ArrayList<String> mentionList = new ArrayList<>(mentionCount);

                    for (int mentionPos = 0; mentionPos < mentionCount; mentionPos++) {
                        JSONObject mentionItem = mentionArray.getJSONObject(mentionPos);
                        // Example: FirstName "Ann" and name "Lee Park" build "@Ann", then "_Lee
                        // Park", and the space replacement gives "@Ann_Lee_Park". An entry with
                        // only a name gives "@Lee", and one with neither gives an empty token.
                        StringBuilder mentionName = new StringBuilder();

                        String firstname = mentionItem.optString("FirstName");
                        if (!StringUtils.isEmpty(firstname)) {
                            mentionName.append("@").append(firstname);
                        }
                        String lastname = mentionItem.optString("name");
                        if (!StringUtils.isEmpty(lastname)) {
                            if (StringUtils.isEmpty(mentionName.toString())) {
                                mentionName.append("@");
                            } else {
                                mentionName.append("_");
                            }
                            mentionName.append(lastname);
                        }

                        String mention = mentionName.toString().replaceAll(" ", "_");
                        mentionList.add(mention);
                        // For duplicate tokens the map keeps the last id put.
                        mentionIds.put(mention, mentionItem.optString("id"));
                    }

                    if (!mentionList.isEmpty()) {
                        // Mode 5 is the one the click listener routes to onMentionClicked, with
                        // the tokens as its custom pattern.
                        postText.setModeType(5);
                        postText.setCustomPattern(mentionList);
                    }
                }
            } catch (JSONException e) {
                //do nothing, mentions would not be shown
            }
        }

        String profileImageUrl = post.values.get("imageurl");
        // Without an avatar URL, initials built from the first and last name take the place of the
        // picture.
        if (StringUtils.isEmpty(profileImageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageLoader.load(profileImage, profileImageUrl, R.drawable.icon_exhibitors);
        }

        // The avatar and the name both carry the post as tag and share this fragment's click
        // handler, which opens the poster's profile.
        View avatarContainer = getView().findViewById(R.id.ll_profile_picture);
        avatarContainer.setOnClickListener(this);
        avatarContainer.setTag(post);


        // Falls back to UserName only when both name parts are empty; with a first name alone the
        // text keeps a trailing space.
        StringBuilder fullName = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) fullName.append(firstName).append(" ");
        if (!StringUtils.isEmpty(lastName)) fullName.append(lastName);
        if (StringUtils.isEmpty(fullName.toString())) {
            String username = post.getStringOrDefault("UserName", "");
            if (!StringUtils.isEmpty(username)) {
                fullName.append(username);
            }
        }
        nameText.setText(fullName);
        nameText.setOnClickListener(this);
        nameText.setTag(post);

        String text = post.values.get("PostText");
        if (StringUtils.isEmpty(text)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            // After unescaping, any remaining "&#39;" entity is replaced by an apostrophe in a
            // second pass.
            text = StringUtils.unescapeHtml(text);
            if (text.contains("&#39;")) text = text.replace("&#39;", "'");
            postText.setText(text);
        }

        String postImageUrl = "";
        // Only posts of type "picture" show an image; other types keep the URL empty and hide the
        // view.
        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            postImageUrl = post.values.get("PostImage");
        }

        if (StringUtils.isEmpty(postImageUrl)) {
            postImage.setVisibility(View.GONE);
        } else {
            // The bound used for portrait and square images: the screen width minus 40dp, applied
            // to both sides.
            int maxSize = getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
            postImage.setVisibility(View.VISIBLE);
            String widthString = post.values.get("width");
            String heightString = post.values.get("height");

            // Example: width "800" and height "600" load unsized because the image is wider than
            // tall, while "600" by "800" loads within maxSize by maxSize. If the width fails to
            // parse, both stay 0 and the plain load is used; if only the height fails, it is 0 and
            // the wide branch is taken.
            if (!StringUtils.isEmpty(widthString) && !StringUtils.isEmpty(heightString)) {
                int width = 0;
                int height = 0;
                try {
                    width = Integer.parseInt(widthString);
                    height = Integer.parseInt(heightString);
                } catch (NumberFormatException e) {
                    width = 0;
                }

                if (width == 0 && height == 0) {
                    ImageLoader.load(postImage, postImageUrl);
                } else if (width > height) {
                    ImageLoader.load(postImage, postImageUrl);
                } else {
                    ImageLoader.loadSized(postImage, postImageUrl, maxSize, maxSize);
                }
            } else {
                ImageLoader.load(postImage, postImageUrl);
            }


            postImage.setTag(post);
            postImage.setOnClickListener(this);
        }

        // The location is stored URL-encoded; if decoding fails, the raw string is shown instead.
        String location = post.getStringOrDefault("Location", "");
        if (StringUtils.isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            try {
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception ex) {
                //keep the undecoded location string
            }
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Likes are bound by the same method the like callback uses, so both paths follow the same
        // visibility and text rules.
        bindLikes(post);

        String sourceType = post.getStringOrDefault("SourceType", "");
        // The reply section needs comments enabled and a ReplyCount value. For the three social
        // source types it is shown but disabled with no click handler, so only native posts open
        // the comment screen.
        if (commentsDisabled) {
            replyView.setVisibility(View.GONE);
        } else {
            String replyCount = post.values.get("ReplyCount");
            if (StringUtils.isEmpty(replyCount)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        replyView.setEnabled(false);
                        replyView.setOnClickListener(null);
                        break;
                    default:
                        replyView.setEnabled(true);
                        replyView.setOnClickListener(this);
                        break;
                }
                replyView.setTag(post);
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(replyCount);

                // The count is formatted into localized accessibility text for screen readers.
                replyView.setContentDescription(String.format(Strings.getString("activityfeed_message_users_commented"), replyCount));
                replyIcon.setContentDescription(Strings.getString("activityfeed_action_comment"));
            }
        }

        // Share visibility follows the argument, not the post, so every post opened with sharing
        // on gets the button.
        if (shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(post);
            shareView.setOnClickListener(this);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // The same UTC parser formats the comment times in CommentAdapter, so post and comment
        // times are read the same way.
        String time = post.values.get("TimeStampCreated");
        // Timestamps are parsed as UTC in the format set in onCreate; an unparsable value hides the time
        // instead of showing raw text.
        if (!StringUtils.isEmpty(time) && dateFormat != null) {
            try {
                Date postCreatedDate = dateFormat.parse(time);
                String formattedTime = DateUtils.formatTimestamp(postCreatedDate.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(formattedTime);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        } else {
            postTimeText.setVisibility(View.GONE);
        }

        // Picks the source-type icon, tinted with the theme overlay colour. An empty or unknown
        // source uses the message icon, and the three social sources also reveal the
        // open-on-social button.
        int iconColor = Strings.getColor("actionImageOverlayColor");
        if (StringUtils.isEmpty(sourceType)) {
            postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_message, iconColor));
        } else {
            switch (sourceType) {
                case "speaker":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.ic_post_speaker, iconColor));
                    break;

                case "attendee":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.ic_post_attendee, iconColor));
                    break;

                case "twitter":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_twitter, iconColor));
                    styleSocialButton(sourceType);
                    break;

                case "organizer":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_news, iconColor));
                    break;

                case "facebook":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_facebook, iconColor));
                    styleSocialButton(sourceType);
                    break;

                case "instagram":
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_instagram, iconColor));
                    styleSocialButton(sourceType);
                    break;

                default:
                    postTypeIcon.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_activity_message, iconColor));

            }
        }

    }

    private void openPostImage(DataRecord post) {
        // The image viewer gets the poster's names and avatar, with UserName used as the first
        // name when both names are empty. A non-picture post opens it without an image URL.
        Analytics.instance.logEvent("showpicture", "post", postId);
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getStringOrDefault("UserName", "");
        }

        String postImage = "";
        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            postImage = post.values.get("PostImage");
        }

        Intent i = new Intent();
        i.putExtra("KEY_FIRST_NAME", firstName);
        i.putExtra("KEY_LAST_NAME", lastName);
        i.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(postImage)) {
            i.putExtra("KEY_IMAGE_URL", postImage);
        }
        ActivityLauncher.open(getActivity(), i, ActivityLauncher.PROFILE, " ", ActivityLauncher.LaunchMode.Activity, true);
    }

    private void openLikedBy(String postId) {
        // Opens the liked-by list for the post, with type 1 and the post id as extras.
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        ActivityLauncher.open(getActivity(), intent, ActivityLauncher.LIKED_BY, Strings.getString("activityfeed_title_likedby"), ActivityLauncher.LaunchMode.Activity, true);
    }

    private void openHashtag(String hashtag) {
        // Hashtag taps check for an empty tag and for connectivity before any branch. Posts with
        // no source type, or any source other than the two social kinds handled here, open the
        // in-app hashtag feed.
        if (StringUtils.isEmpty(hashtag)) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            openHashtagFeed(hashtag);
        } else {
            switch (sourceType) {
                case "twitter":
                    openTwitterHashtag(hashtag);
                    break;
                case "facebook":
                    openFacebookPostById(hashtag);
                    break;
                default:
                    openHashtagFeed(hashtag);
                    break;
            }
        }
    }

    private void onMentionClicked(String userName, int position) {
        // An empty token or negative start position shows the generic error. Native posts open the
        // mentioned attendee; for the two social source types a tap opens the original post after
        // a connectivity check.
        if (StringUtils.isEmpty(userName) || position < 0) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }

        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            openMentionedAttendee(userName, position);
        } else {
            switch (sourceType) {
                case "twitter":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }

                    openTwitterStatusById(userName);
                    break;

                case "facebook":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(getContext(), Strings.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }

                    openFacebookPostById(userName);
                    break;

                default:
                    openMentionedAttendee(userName, position);
            }
        }
    }

    private void openPostScreen(int screenType, String title, String postId) {
        // Shared launcher for the post screen; screenType picks its mode and postId is sent as
        // KEY_EXTRA_DATA.
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        ActivityLauncher.open(getActivity(), intent, ActivityLauncher.POST_SCREEN, title, ActivityLauncher.LaunchMode.Activity, true);
    }

    private void openSocialPost(DataRecord post) {
        // Handles the open-on-social bar, choosing the target from the post's SourceType.
        String sourceType = post.values.get("SourceType");
        switch (sourceType) {
            case "twitter":
                openTwitterStatusById("");
                break;
            case "facebook":
                openFacebookPostById("");
            default:
                return;
        }
    }

    private void styleSocialButton(String sourceType) {
        // Shows the open-on-social bar and sets its colour, label and icon per source type; other
        // values leave it visible but unstyled. It does nothing if the view is gone.
        if (getView() == null) return;
        View view = getView().findViewById(R.id.view_on_social);
        view.setVisibility(View.VISIBLE);

        TextView textView = view.findViewById(R.id.tv_social);
        ImageView imageView = view.findViewById(R.id.iv_social);
        view.setOnClickListener(this);

        switch (sourceType) {
            case "twitter":
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                textView.setText(Strings.getString("news_action_open_twitter"));
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "facebook":
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                textView.setText(Strings.getString("news_action_open_facebook"));
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            case "instagram":
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                textView.setText(Strings.getString("news_action_open_instagram"));
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
        }
    }

    private void openProfile(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        ActivityLauncher.open(getActivity(), intent, ActivityLauncher.ATTENDEE_DETAIL, Strings.getString("attendee_title_detail"));
    }

    private void openPosterProfile(DataRecord post) {
        // Only speaker and attendee posts with a RegistrantId open a profile; any other source
        // type, or a missing id, ignores the tap.
        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) return;
        switch (sourceType) {
            case "speaker":
            case "attendee":
                String id = post.values.get("RegistrantId");
                if (StringUtils.isEmpty(id)) return;
                openProfile(id);
                break;
        }
    }

    private void bindLikes(DataRecord post) {
        // Applies the like count text, click handling, icon opacity and liked-by line from the
        // record's LikeCount, Like and LastLike fields. An empty LikeCount hides both the like
        // section and the liked-by line.
        String sourceType = post.getStringOrDefault("SourceType", "");
        if (likesDisabled) {
            likeView.setVisibility(View.GONE);
        } else {
            String likesCount = post.values.get("LikeCount");
            if (StringUtils.isEmpty(likesCount)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        likeView.setEnabled(false);
                        likeView.setOnClickListener(null);
                        break;
                    default:
                        likeView.setEnabled(true);
                        likeView.setOnClickListener(this);
                        break;
                }
                likeView.setTag(post);
                likeCountText.setText(likesCount);

                likeView.setContentDescription(String.format(Strings.getString("activityfeed_message_users_liked"), likesCount));
                likeIcon.setContentDescription(Strings.getString("general_action_like"));
            }

            String liked = post.values.get("Like");

            // Shown only with a count.
            likeView.setVisibility(StringUtils.isEmpty(likesCount) ? View.GONE : View.VISIBLE);
            // Icon opacity follows the Like flag: "0" or a missing count dims it to 0.2, "1" shows
            // it fully, and any other value leaves the previous opacity.
            if (StringUtils.isEmpty(likesCount) || "0".equals(liked)) {
                likeIcon.setAlpha(0.2f);
            } else if ("1".equals(liked)) {
                likeIcon.setAlpha(1f);
            }


            // The liked-by rows belong to the fragment view, so the rest of this method needs that
            // view to exist.
            if (getView() == null) return;

            if (StringUtils.isEmpty(likesCount)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }

            String lastLiker = post.values.get("LastLike");
            int count = 0;
            try {
                // An unparsable count stays 0, which hides the liked-by line below.
                count = Integer.valueOf(likesCount);
            } catch (NumberFormatException ex) {
                // do nothing
            }
            // Example: LikeCount "3" and LastLike "Ann" show "Ann" plus the localized "and 2
            // others"; a count of 1 shows "Ann" alone, since the named liker is subtracted.
            if (count <= 0 || StringUtils.isEmpty(lastLiker)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);

                StringBuilder sb = new StringBuilder();
                sb.append(lastLiker);
                count -= 1;
                if (count > 0) {
                    sb.append(" ").append(Strings.getString("activityfeed_label_and")).append(" ")
                            .append(count).append(" ").append(Strings.getString("activityfeed_label_others"));
                }
                likedByText.setText(sb.toString());
                likedByText.setOnClickListener(this);
            }
        }
    }

    /**
     * Tracks the screen under module "103", screen "detail" and the post id; postId is set in onCreate, so it is
     * null if this runs before onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tracking call uses the post id read in onCreate.
        TrackingUtils.track(this, TrackingUtils.createInfo("103", "detail", postId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If activity returned with success
        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            // A posted comment comes back as request 0 with RESULT_OK and type
            // KEY_COMMENT_SUCCESS, and its JSON in KEY_EXTRA_DATA is appended by onCommentAdded. A
            // missing intent or extra drops the result.
            if (data == null) return;
            String type = data.getStringExtra("type");
            String extraData = data.getStringExtra("KEY_EXTRA_DATA");
            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(extraData)) return;

            if ("KEY_COMMENT_SUCCESS".equals(type)) {
                onCommentAdded(extraData);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The post id must be known before analytics, the parser and the first load, because each
        // of them uses it or its results.
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }

        // Without a post id there is nothing to show, so the host activity is closed and no load
        // starts.
        if (StringUtils.isEmpty(postId)) {
            AppLogger.Logger.debug("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }

        Analytics.instance.logEvent("post", postId, "postDetail");


        setHasOptionsMenu(true);
        // Retaining the instance keeps the post, comments and running task across configuration
        // changes.
        setRetainInstance(true);

        // The report view model is taken from the activity's scope and shared by the post and
        // comment report buttons.
        viewModel = ViewModelProviders.of(getActivity()).get(ReportViewModel.class);

        // Parses server timestamps of the form yyyy-MM-dd HH:mm:ss as UTC, with an English locale
        // so parsing does not depend on the device locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The first load shows the loading state, fetches the post, and then fetches page 0 of the
        // comments.
        loadComments(true, true, loadedCount);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is the same value that sharePost uses as its permission request code.
        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, 77, Menu.NONE,
                    Strings.getString("general_action_share"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_holo_share,
                    Strings.getColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_post_detail, container, false);

        likedByText = view.findViewById(R.id.tv_like_detail);
        likedByIcon = view.findViewById(R.id.iv_like_detail);

        profileImage = view.findViewById(R.id.iv_profile_picture);
        initialText = view.findViewById(R.id.tv_initial);
        nameText = view.findViewById(R.id.tv_name);
        postText = view.findViewById(R.id.tv_post_text);

        postImage = view.findViewById(R.id.iv_post_image);

        likeView = view.findViewById(R.id.view_like);
        likeIcon = view.findViewById(R.id.iv_like);
        likeCountText = view.findViewById(R.id.tv_like);

        replyView = view.findViewById(R.id.view_reply);
        replyIcon = view.findViewById(R.id.iv_reply);
        replyCountText = view.findViewById(R.id.tv_reply);

        shareIcon = view.findViewById(R.id.iv_share);
        shareView = view.findViewById(R.id.ll_share);

        postTypeIcon = view.findViewById(R.id.iv_post_type);
        reportIcon = view.findViewById(R.id.iv_report_abuse_post);
        postTimeText = view.findViewById(R.id.tv_post_time);

        commentCountText = view.findViewById(R.id.tv_comments);
        commentsList = view.findViewById(R.id.rv_comments);
        locationText = view.findViewById(R.id.tv_location);

        postImageTextView = view.findViewById(R.id.view_post_image_text);
        swipeRefresh = view.findViewById(R.id.view_swipe_refresh);

        // Mode types 4, 2 and 0 are set here and each has a branch in the click listener below;
        // bindPost sets mode 5 when mentions exist.
        postText.setModeType(4);
        postText.setModeType(2);
        postText.setModeType(0);

        postText.setClickListener(new MelvovioTextView.ClickListener() {
            @Override
            public void onTextClicked(Context context, int type, String text, int start, int end) {
                if (StringUtils.isEmpty(text)) {
                    Toast.makeText(context, Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each mode type goes to its own opener, and unknown types are ignored.
                switch (type) {
                    case 0:
                        // skip the leading marker character
                        openHashtag(text.trim().substring(1));
                        break;
                    case 2:
                        openInBrowser(text);
                        break;
                    case 4:
                        CalendarUtils.openLink(getActivity(), text.trim());
                        break;
                    case 5:
                        onMentionClicked(text.trim(), start);
                        break;
                    default:
                        break;
                }
            }
        });

        ViewUtils.applyFont((ViewGroup) view);
        // The theme's "textcolor" is kept in a field because the comment adapter is later created
        // with it.
        textColor = Strings.getColor("textcolor");
        initialText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentCountText.setTextColor(textColor);
        locationText.setTextColor(textColor);

        // The post image also gets its listener in bindPost; the handler opens the viewer for the
        // current post.
        postImage.setOnClickListener(this);

        String imageContentDescription = Strings.getString("general_label_image");
        profileImage.setContentDescription(imageContentDescription);
        postImage.setContentDescription(imageContentDescription);
        postTypeIcon.setContentDescription(imageContentDescription);
        shareIcon.setContentDescription(Strings.getString("general_action_share"));
        reportIcon.setContentDescription(imageContentDescription);
        reportIcon.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling the task stops results from reaching a destroyed fragment; clearing the list
        // makes the adapter report zero rows.
        super.onDestroy();

        if (commentsTask != null) {
            commentsTask.cancel(true);
            commentsTask = null;
        }

        comments = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing needs a loaded post and a logged-in user; without a login the login request is
        // shown instead.
        if (item.getItemId() == 77) {
            //check whether post is null or not
            if (post == null) {
                return super.onOptionsItemSelected(item);
            }
            if (isLoggedIn()) {
                sharePost(post);
            } else {
                requestLogin();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, and pendingPost is cleared whether or not
        // permission was given.
        if (requestCode == 77) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startShareTask(pendingPost);
            }
            pendingPost = null;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fixed light-grey background is set after the view is created, along with the
        // liked-by colours and the refresh listener.
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int iconColor = Strings.getColor("actionImageOverlayColor");
        likedByText.setTextColor(iconColor);
        Drawable drawable = ViewUtils.tintDrawable(getContext(), R.drawable.liked, iconColor);
        likedByIcon.setImageDrawable(drawable);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tappable view is routed by its id. Most actions need a loaded post, and like, reply
        // and share also need a logged-in user.
        switch (v.getId()) {
            case R.id.iv_report_abuse_post:
                // Marks this post as the report target in the shared view model before the dialog
                // opens.
                viewModel.setSelectedPost(post);
                ReportDialog dialog = new ReportDialog(getActivity(), viewModel.getReportUrl(), reportDialogTheme);
                dialog.show();
                break;
            case R.id.view_reply:
                if (post == null) return;
                if (isLoggedIn()) {
                    openCommentScreen(post);
                } else {
                    requestLogin();
                }
                break;
            case R.id.view_like:
                if (post == null) return;
                if (isLoggedIn()) {
                    toggleLike(post);
                } else {
                    requestLogin();
                }
                break;
            case R.id.iv_post_image:
                openPostImage(post);
                break;
            case R.id.ll_profile_picture:
            case R.id.tv_name:
                if (post == null) return;
                openPosterProfile(post);
                break;
            case R.id.ll_share:
                if (post == null) return;
                if (isLoggedIn()) {
                    sharePost(post);
                } else {
                    requestLogin();
                }
                break;
            case R.id.view_on_social:
                openSocialPost(post);
                break;
            case R.id.tv_like_detail:
                if (post == null) return;
                openLikedBy(post.values.get("PostId"));
                break;
        }
    }


    /**
     * The caller gets a KEY_UPDATE_POST result only when the like count, comment count or like
     * flag changed here; otherwise the back press passes through without setting a result.
     */
    @Override
    public boolean onBackPressed() {

        if (StringUtils.isEmpty(likeCount)
                && StringUtils.isEmpty(commentCount)) {
            if (StringUtils.isEmpty(likedByUser)) {
                return super.onBackPressed();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("type", "KEY_UPDATE_POST");

        if (!StringUtils.isEmpty(likeCount)) {
            intent.putExtra("KEY_LIKE_COUNT", likeCount);
        }
        if (!StringUtils.isEmpty(commentCount)) {
            intent.putExtra("KEY_COMMENT_COUNT", commentCount);
        }
        if (!StringUtils.isEmpty(likedByUser)) {
            intent.putExtra("KEY_POST_LIKED_BY_USER", likedByUser);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        return super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        // Resets paging and reloads the post and first page with showLoading true, which cancels
        // any load in progress. The spinner is stopped at once rather than when the load finishes.
        loadedCount = 0;
        loadComments(true, true, loadedCount);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Reloads the post, with its likes, and the first page of comments.
     */
    public void refreshLikes() {
        onRefresh();
    }

    /**
     * Background load for the post and one page of comments. It holds the fragment weakly, so a
     * pending load does not keep a closed screen in memory, and checks the reference again in each
     * UI callback.
     */
    private static class LoadCommentsTask extends AsyncTask<String, DataRecord, List<DataRecord>> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean publishFirst;
        private int page;


        private LoadCommentsTask(PostDetailFragment fragment, boolean publishPost, int page) {
            this.fragmentRef = new WeakReference<PostDetailFragment>(fragment);
            publishFirst = publishPost;
            this.page = page;
        }


        @Override
        protected List<DataRecord> doInBackground(String... params) {
            // The settings row for the current event decides whether likes and comments are shown;
            // values other than "1" leave them enabled.
            if (fragmentRef.get() == null) return null;

            DataRecord settings = Database.findRow("activityfeedsettings", "eventid", AppConfig2.getInstance().getEventId());

            String disableLikesValue = settings.getStringOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLikesValue);

            String disableCommentsValue = settings.getStringOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableCommentsValue);


            ActivityFeedApi api = new ActivityFeedApi();
            DataRecord post = null;

            // The post is published through progress, so bindPost runs on the main thread before
            // the comments are fetched. A failed fetch publishes null, which onProgressUpdate only
            // logs.
            if (publishFirst) {
                post = api.getPost(fragmentRef.get().getContext().getApplicationContext(), params[0]);
                publishProgress(post);
            }

            // A cancelled task stops here, before the comments request.
            if (isCancelled()) return null;

            return api.getComments(fragmentRef.get().getContext().getApplicationContext(), params[0], String.valueOf(page));
        }

        /**
         * Lets loadComments tell whether the running task already covers the requested page.
         */
        public int getPage() {
            return page;
        }

        @Override
        protected void onProgressUpdate(DataRecord... post) {
            super.onProgressUpdate(post);
            if (fragmentRef.get() == null || post[0] == null) {
                AppLogger.Logger.debug("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
            } else {
                fragmentRef.get().bindPost(post[0]);
            }
        }

        @Override
        protected void onPostExecute(List<DataRecord> comments) {
            super.onPostExecute(comments);
            if (fragmentRef.get() == null) {
                AppLogger.Logger.debug("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                // Page 0 replaces the list; any other page is appended.
                fragmentRef.get().showComments(comments, page == 0);
            }
        }

        @Override
        protected void onCancelled(List<DataRecord> comments) {
            super.onCancelled(comments);
            if (fragmentRef.get() == null) {
                AppLogger.Logger.debug("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                // Cancelled tasks go through the same path; a null result makes showComments
                // return without changes.
                fragmentRef.get().showComments(comments, page == 0);
            }
        }
    }

    /**
     * Adapter over the fragment's comment list, read through a weak reference; each row is bound
     * by position directly from that list.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<PostDetailFragment>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }

            final DataRecord comment = fragmentRef.get().comments.get(position);

            String firstName = comment.values.get("FirstName");
            String lastName = comment.values.get("name");
            String profileImageUrl = comment.values.get("imageurl");

            if (StringUtils.isEmpty(profileImageUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
                holder.avatarInitialText.setVisibility(View.VISIBLE);
                holder.avatarInitialText.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.avatarInitialText.setVisibility(View.GONE);
                //do not load the image if the fragment is gone
                if (fragmentRef.get() != null) {
                    ImageLoader.load(holder.avatarImage, profileImageUrl, R.drawable.icon_exhibitors);
                }
            }

            StringBuilder fullName = new StringBuilder();
            if (!StringUtils.isEmpty(firstName)) fullName.append(firstName).append(" ");
            if (!StringUtils.isEmpty(lastName)) fullName.append(lastName);
            if (StringUtils.isEmpty(fullName.toString())) {
                String username = comment.getStringOrDefault("UserName", "");
                if (!StringUtils.isEmpty(username)) {
                    fullName.append(username);
                }
            }

            holder.commenterNameText.setText(fullName);

            String postText = comment.values.get("PostText");
            if (StringUtils.isEmpty(postText)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                // Comment text is unescaped and then linkified, so URLs in it are tappable.
                String text = StringUtils.unescapeHtml(postText);
                holder.commentText.setText(text);


                ViewUtils.linkify(holder.commentText, text);
            }

            // The raw timestamp is shown first, then replaced by the formatted time when the
            // fragment's parser accepts it; a parse failure hides the time.
            String time = comment.values.get("TimeStampCreated");
            if (StringUtils.isEmpty(time)) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(time);

                if (fragmentRef.get() != null) {

                    try {
                        Date postCreatedDate = fragmentRef.get().dateFormat.parse(time);
                        String formattedTime = DateUtils.formatTimestamp(postCreatedDate.getTime());
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(formattedTime);
                    } catch (ParseException e) {
                        holder.timeText.setVisibility(View.GONE);
                    }
                }
            }

            // Each row's report button selects that comment as the report target and opens the
            // same dialog the post uses.
            holder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentRef.get().viewModel.setSelectedPost(comment);
                    ReportDialog dialog = new ReportDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getReportUrl(), fragmentRef.get().reportDialogTheme);
                    dialog.show();
                }
            });
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_comment_item, parent, false);
            return new CommentViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the fragment is gone or no comments have loaded.
            if (fragmentRef.get() == null || fragmentRef.get().comments == null) return 0;
            return fragmentRef.get().comments.size();
        }
    }

    /**
     * Holds the views of one comment row, styled once at creation with the app font and the given
     * text colour.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private RoundedImageView avatarImage;
        private TextView avatarInitialText;
        private TextView commenterNameText;
        private TextView commentText;
        private ImageView reportButton;

        public CommentViewHolder(View view, int textColor) {
            super(view);

            timeText = view.findViewById(R.id.tv_comment_time);
            avatarImage = view.findViewById(R.id.iv_comment_user_profile_picture);
            avatarInitialText = view.findViewById(R.id.tv_comment_user_initial);
            commenterNameText = view.findViewById(R.id.tv_comment_user_name);
            commentText = view.findViewById(R.id.tv_comment);
            reportButton = view.findViewById(R.id.image_view_show_report_dialog_comments);

            ViewUtils.applyFont((ViewGroup) view);
            timeText.setTextColor(textColor);
            avatarInitialText.setTextColor(textColor);
            commenterNameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
            // Links in comments use a fixed blue, separate from the theme text colour.
            commentText.setLinkTextColor(Color.BLUE);
        }
    }
}
