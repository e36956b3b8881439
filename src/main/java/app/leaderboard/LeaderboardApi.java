package app.leaderboard;

import android.content.Context;

import com.melvovio.app.modules.activityFeed1.ActivityFeedApi;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.UrlUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The leaderboard's call to the server, on the calling (background) thread.
 */
public class LeaderboardApi {

    /**
     * The top three ranks followed by the ranks after offset (-1 on the first load), each with
     * Position, Points, FirstName, Name, ImageUrl and RegistrantId; null on failure.
     */
    public List<DataRecord> fetchRecords(Context context, int offset) {
        String body = UrlUtils.request(context, "leaderboard", false, "offset", String.valueOf(offset));
        if (body == null) {
            return null;
        }
        try {
            return ActivityFeedApi.toList(new JSONArray(body));
        } catch (JSONException e) {
            return null;
        }
    }
}
