package localization;

import android.content.Context;

import com.melvovio.app.TCApplication;

/**
 * Text and colours of the app, looked up by key among its string and colour resources.
 */
public class Strings {

    public static String getString(String key) {
        return getStringOrDefault(key, key);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        int id = resourceId(key, "string");
        return id == 0 ? defaultValue : TCApplication.context.getString(id);
    }

    public static int getColor(String key) {
        return TCApplication.context.getResources().getColor(resourceId(key, "color"), null);
    }

    private static int resourceId(String key, String type) {
        Context context = TCApplication.context;
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }
}
