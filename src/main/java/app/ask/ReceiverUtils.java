package app.ask;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.utils.UrlUtils;

import java.util.List;

import localization.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a question to the server, on the calling (background) thread.
 */
public class ReceiverUtils {

    private final Context context;

    public ReceiverUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends the parameters as given, repeated names included, in a POST body or in the URL; the
     * server's answer (status, error). With no answer, the error is the general error message;
     * an answer that is not JSON gives null.
     */
    public JSONObject sendQuestion(List<ParcelableNameValuePair> parameters, boolean useGet) {
        String[] params = new String[parameters.size() * 2];
        for (int i = 0; i < parameters.size(); i++) {
            params[2 * i] = parameters.get(i).getName();
            params[2 * i + 1] = parameters.get(i).getValue();
        }
        String body = UrlUtils.request(context, "askaquestion", !useGet, params);
        try {
            return new JSONObject(body != null ? body : "{\"status\":\"\",\"error\":"
                    + JSONObject.quote(Strings.getString("general_alert_message_something_wrong")) + "}");
        } catch (JSONException e) {
            return null;
        }
    }
}
