package com.melvovio.app.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import session.FeatureFlags;

/**
 * The API's URLs and the one request method every API client uses.
 */
public class UrlUtils {

    public static String getUrl(Context context, String path) {
        return AppConfig2.getInstance().get("api_base_url") + path;
    }

    /**
     * Sends one request on the calling thread and returns the answer's body, or null on any
     * failure (no connection, an HTTP status other than 2xx). path is relative to the API base
     * URL. params are name, value, name, value...; a name may repeat. eventid and the signed-in
     * user's id as registrant (empty for a guest) are added unless the caller gives them. GET
     * parameters go in the query string, POST parameters in a form body.
     */
    public static String request(Context context, String path, boolean post, String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            boolean hasEvent = false;
            boolean hasUser = false;
            for (int i = 0; i < params.length; i += 2) {
                hasEvent |= "eventid".equals(params[i]);
                hasUser |= "registrant".equals(params[i]);
                addParam(form, params[i], params[i + 1]);
            }
            if (!hasEvent) {
                addParam(form, "eventid", AppConfig2.getInstance().getEventId());
            }
            if (!hasUser) {
                addParam(form, "registrant", FeatureFlags.getUser(context).getStringOrDefault("id", ""));
            }
            String url = getUrl(context, path) + (post ? "" : "?" + form);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                AppLogger.Logger.debug("UrlUtils", path + ": HTTP " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            AppLogger.Logger.debug("UrlUtils", path + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void addParam(StringBuilder form, String name, String value) throws IOException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }
}
