/*
 * Puts the string resource named by a key into a TextView under a root view; a key with no
 * resource shows as itself.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

import localization.Strings;

public class LabelUtils {

    public static void setLabel(View root, int viewId, String key) {
        ((TextView) root.findViewById(viewId)).setText(Strings.getString(key));
    }
}
