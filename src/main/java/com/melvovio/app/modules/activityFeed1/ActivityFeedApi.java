package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity feed's calls to the server. Each runs on the calling (background) thread.
 */
public class ActivityFeedApi {

    public interface ResultListener {
        void onResult(Object post, Object likeState);
    }

    /**
     * A post or comment JSON object as a record of its string fields; an empty record when the
     * text is not a JSON object, so the callers never get null.
     */
    public DataRecord parsePost(String json) {
        DataRecord record = toRecord(toObject(json));
        return record == null ? new DataRecord() : record;
    }

    /**
     * Toggles the user's like of the post; the post and the server's like state (Like, LikeCount,
     * LastLike) go to the listener on the main thread. Nothing is delivered on failure.
     */
    public void likePost(Context context, final DataRecord post, final ResultListener listener) {
        final DataRecord likeState = toRecord(toObject(UrlUtils.request(context, "activityfeed/like", true,
                "postid", post.getString("PostId"))));
        if (likeState == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(post, likeState);
            }
        });
    }

    /**
     * The post, or null when it is not found. The server sends PostText URL-encoded; it is decoded
     * here because the detail screen shows (and finds hashtags in) the text as it gets it.
     */
    public DataRecord getPost(Context context, String postId) {
        DataRecord post = toRecord(toObject(UrlUtils.request(context, "activityfeed/post", false, "postid", postId)));
        if (post != null && post.has("PostText")) {
            try {
                post.put("PostText", URLDecoder.decode(post.getString("PostText"), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Keep the text as sent
            }
        }
        return post;
    }

    /**
     * One page of the post's comments from offset, oldest first; null on failure.
     */
    public List<DataRecord> getComments(Context context, String postId, String offset) {
        JSONObject answer = toObject(UrlUtils.request(context, "activityfeed/comments", false,
                "postid", postId, "offset", offset));
        return answer == null ? null : toList(answer.optJSONArray("comments"));
    }

    /**
     * One feed page; see toPage for the result.
     */
    public List<DataRecord> loadPosts(Context context, String topicId, String sortOrder, String offset,
                                      boolean organizer, boolean speaker, boolean attendee, boolean twitter,
                                      boolean facebook, boolean withMentions) {
        return toPage(UrlUtils.request(context, "activityfeed/posts", false,
                "topic", topicId, "sort", sortOrder, "offset", offset,
                "organizer", flag(organizer), "speaker", flag(speaker), "attendee", flag(attendee),
                "twitter", flag(twitter), "facebook", flag(facebook), "mentions", flag(withMentions)));
    }

    /**
     * One page of the posts with the hashtag (given without "#"); see toPage for the result.
     */
    public List<DataRecord> loadHashtagPosts(Context context, String sortOrder, String offset, String hashtag,
                                             boolean withMentions) {
        return toPage(UrlUtils.request(context, "activityfeed/hashtag", false,
                "sort", sortOrder, "offset", offset, "hashtag", hashtag, "mentions", flag(withMentions)));
    }

    /**
     * The signed-in user's registrant record (id, firstname, name, company, imageurl), or null.
     */
    public DataRecord loadRegistrant(Context context) {
        return toRecord(toObject(UrlUtils.request(context, "activityfeed/registrant", false)));
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    /**
     * The header record (KEY_POST_COUNT, KEY_POST_SOCIAL_COUNT) followed by the page's posts, or
     * null on failure. A page without posts is an empty list, as the feed shows its no-content
     * state only for an empty result.
     */
    private static List<DataRecord> toPage(String body) {
        JSONObject answer = toObject(body);
        List<DataRecord> posts = answer == null ? null : toList(answer.optJSONArray("posts"));
        if (posts != null && !posts.isEmpty()) {
            DataRecord header = new DataRecord();
            header.put("KEY_POST_COUNT", answer.optString("KEY_POST_COUNT", "0"));
            header.put("KEY_POST_SOCIAL_COUNT", answer.optString("KEY_POST_SOCIAL_COUNT", "0"));
            posts.add(0, header);
        }
        return posts;
    }

    private static JSONObject toObject(String body) {
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The object's fields as strings; null for a missing or empty object.
     */
    private static DataRecord toRecord(JSONObject object) {
        if (object == null || object.length() == 0) {
            return null;
        }
        DataRecord record = new DataRecord();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, object.optString(key));
        }
        return record;
    }

    /** The array's non-empty objects as records; null for no array. */
    public static List<DataRecord> toList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<DataRecord> records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            DataRecord record = toRecord(array.optJSONObject(i));
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }
}
