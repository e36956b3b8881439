package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CalendarUtils {

    /** Opens the link in the browser; a link without a scheme ("www.…") gets "http://". */
    public static void openLink(Context context, String url) {
        String link = url.contains("://") ? url : "http://" + url;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
