package com.melvovio.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A voting poll, as stored in the votingpolls table.
 */
public class PollObject {

    private String title;
    private String startDate;
    private String endDate;

    /** Reads every row from the cursor's current position on; the instance itself is not used. */
    public List<PollObject> fromCursor(Cursor cursor) {
        int titleColumn = cursor.getColumnIndexOrThrow("title");
        int startColumn = cursor.getColumnIndexOrThrow("startdate");
        int endColumn = cursor.getColumnIndexOrThrow("enddate");
        List<PollObject> polls = new ArrayList<>();
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.title = cursor.getString(titleColumn);
            poll.startDate = cursor.getString(startColumn);
            poll.endDate = cursor.getString(endColumn);
            polls.add(poll);
        }
        return polls;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
