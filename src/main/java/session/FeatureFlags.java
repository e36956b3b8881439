package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.DataRecord;

import java.util.Map;

/**
 * The signed-in user and the login mode. The session (the user's id, firstname, name, company
 * and imageurl) is kept in the "session" preferences by the sign-in, which belongs to the rest of
 * the app; no id there means a guest.
 */
public class FeatureFlags {

    private static DataRecord user;

    public static synchronized void load(Context context) {
        SharedPreferences session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        DataRecord loaded = new DataRecord();
        for (Map.Entry<String, ?> entry : session.getAll().entrySet()) {
            loaded.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        user = loaded;
    }

    public static synchronized DataRecord getUser(Context context) {
        if (user == null) {
            load(context);
        }
        return user;
    }

    public static boolean isLoggedIn(Context context) {
        return getUser(context).has("id");
    }

    public static String getLoginMode(Context context) {
        return AppConfig2.getInstance().get("login_mode");
    }
}
