package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a question loader works on: an SQL query on the app's database, or the parameters of a
 * request to the server.
 */
public class QuestionRequestObject implements Parcelable {

    public final String sqlQuery;
    public final List<ParcelableNameValuePair> parameters;
    /**
     * Send the parameters in the URL (GET) instead of the body (POST).
     */
    public final boolean useGet;

    public QuestionRequestObject(String sqlQuery) {
        this(sqlQuery, new ArrayList<ParcelableNameValuePair>(), false);
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> parameters, boolean useGet) {
        this(null, parameters, useGet);
    }

    private QuestionRequestObject(String sqlQuery, List<ParcelableNameValuePair> parameters, boolean useGet) {
        this.sqlQuery = sqlQuery;
        this.parameters = parameters;
        this.useGet = useGet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sqlQuery);
        out.writeTypedList(parameters);
        out.writeInt(useGet ? 1 : 0);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in.readString(), in.createTypedArrayList(ParcelableNameValuePair.CREATOR), in.readInt() == 1);
        }

        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
