package app.ask;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.utils.DataRecord;

import database.Database;

import java.util.ArrayList;

/**
 * Runs one operation of the ask-a-question screen off the main thread: 10001 sends the question
 * and delivers the server's JSONObject answer, 10002 runs the speaker query on the app's database
 * and delivers an ArrayList of DataRecord.
 */
public class QuestionLoader<D> extends AsyncTaskLoader<D> {

    private final ReceiverUtils receiver;
    private final AsyncInputOperations operations;

    public QuestionLoader(Context context, ReceiverUtils receiver, AsyncInputOperations operations) {
        super(context);
        this.receiver = receiver;
        this.operations = operations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public D loadInBackground() {
        if (operations == null) {
            return null;
        }
        if (operations.operationId == 10001) {
            return (D) receiver.sendQuestion(operations.request.parameters, operations.request.useGet);
        }
        ArrayList<DataRecord> rows = new ArrayList<>();
        try (Cursor c = Database.getDatabase().rawQuery(operations.request.sqlQuery, null)) {
            while (c.moveToNext()) {
                rows.add(Database.toRecord(c));
            }
        }
        return (D) rows;
    }
}
