/*
 * Carries a loader's work as a Parcelable. QuestionLoader sends the question only for id 10001 and
 * runs the SQL query for any other id.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A loader's work: the operation id (10001 sends a question, 10002 reads the speakers) and its
 * request.
 */
public class AsyncInputOperations implements Parcelable {

    public final int operationId;
    public final QuestionRequestObject request;

    public AsyncInputOperations(int operationId, QuestionRequestObject request) {
        this.operationId = operationId;
        this.request = request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as the id first and then the request. createFromParcel must read them back in
        // that same order.
        out.writeInt(operationId);
        out.writeParcelable(request, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        public AsyncInputOperations createFromParcel(Parcel in) {
            // QuestionRequestObject's class loader is needed to find its CREATOR while reading.
            // Java evaluates the constructor arguments left to right, which keeps the read order.
            return new AsyncInputOperations(in.readInt(), in.readParcelable(QuestionRequestObject.class.getClassLoader()));
        }

        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
