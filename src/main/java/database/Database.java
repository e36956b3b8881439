package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRecord;

/**
 * The app's local SQLite database, with the tables these screens read.
 */
public class Database extends SQLiteOpenHelper {

    private static Database helper;
    private final Context context;

    private Database(Context context) {
        super(context, "app.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, allowQandA INTEGER)");
        db.execSQL("CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT)");
        db.execSQL("CREATE TABLE activityfeedsettings (eventid TEXT PRIMARY KEY, disable_likes TEXT, disable_comments TEXT)");
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, timezone TEXT)");
        db.execSQL("CREATE TABLE votingpolls (id TEXT PRIMARY KEY, eventid TEXT, title TEXT, showinactivityfeed INTEGER, isactive INTEGER, startdate TEXT, enddate TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * One database per application: a new application context opens its own.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null || helper.context != TCApplication.context) {
            if (helper != null) {
                helper.close();
            }
            helper = new Database(TCApplication.context);
        }
        return helper.getWritableDatabase();
    }

    /**
     * The first row whose column equals the value; an empty record when there is none.
     */
    public static DataRecord findRow(String table, String column, String value) {
        try (Cursor c = getDatabase().query(table, null, column + " = ?", new String[]{value}, null, null, null, "1")) {
            if (c.moveToFirst()) {
                return toRecord(c);
            }
        }
        return new DataRecord();
    }

    /**
     * The cursor's current row.
     */
    public static DataRecord toRecord(Cursor c) {
        DataRecord record = new DataRecord();
        for (int i = 0; i < c.getColumnCount(); i++) {
            record.put(c.getColumnName(i), c.getString(i));
        }
        return record;
    }
}
