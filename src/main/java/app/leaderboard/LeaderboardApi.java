package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
            JSONArray ranks = new JSONArray(body);
            List<DataRecord> records = new ArrayList<>();
            for (int i = 0; i < ranks.length(); i++) {
                JSONObject rank = ranks.getJSONObject(i);
                DataRecord record = new DataRecord();
                for (Iterator<String> keys = rank.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    record.put(key, rank.optString(key));
                }
                records.add(record);
            }
            return records;
        } catch (JSONException e) {
            return null;
        }
    }
}
