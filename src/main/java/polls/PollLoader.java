/*
 * Downloads the event's polls on a background thread and upserts each one into the votingpolls
 * table, then calls the listener's refreshPolls on the main thread. UrlUtils.request adds the
 * event id and registrant itself and returns null on any failure, which ends the run quietly.
 */
package polls;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.UrlUtils;

import database.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the event's polls into the votingpolls table, then tells the listener on the main thread.
 */
public class PollLoader {

    /**
     * Each column is filled from the poll object's key of the same name; a missing key becomes an
     * empty string through optString.
     */
    private static final String[] COLUMNS = {"id", "eventid", "title", "showinactivityfeed", "isactive", "startdate", "enddate"};
    private final SessionListener listener;

    public PollLoader(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on a new thread; on a failed request or answer the table and the listener are left
     * alone.
     */
    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = UrlUtils.request(TCApplication.context, "polls", false);
                if (body == null) {
                    return;
                }
                try {
                    // The body must be a JSON array; anything else throws and the run ends before
                    // the listener is told.
                    JSONArray polls = new JSONArray(body);
                    SQLiteDatabase db = Database.getDatabase();
                    for (int i = 0; i < polls.length(); i++) {
                        JSONObject poll = polls.getJSONObject(i);
                        ContentValues row = new ContentValues();
                        for (String column : COLUMNS) {
                            row.put(column, poll.optString(column));
                        }
                        // CONFLICT_REPLACE on the id primary key overwrites a poll already stored,
                        // so repeated loads update rows instead of duplicating them.
                        db.insertWithOnConflict("votingpolls", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } catch (JSONException e) {
                    AppLogger.Logger.debug("PollLoader", "Polls not readable: " + e);
                    // Rows inserted before an unreadable entry stay in the table; only the
                    // notification is skipped.
                    return;
                }
                // Posted to the main looper so refreshPolls runs on the UI thread, not on this
                // worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.refreshPolls();
                    }
                });
            }
        }).start();
    }
}
