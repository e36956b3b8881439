package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ViewUtils {

    /** Sets the app's sans-serif font, keeping the view's bold or italic style. */
    public static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.SANS_SERIF, current == null ? Typeface.NORMAL : current.getStyle());
    }

    /** Applies the font to every TextView (EditText included) inside the group. */
    public static void applyFont(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                applyFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyFont((ViewGroup) child);
            }
        }
    }

    public static void setTextColor(int viewId, int color, View root) {
        TextView view = root.findViewById(viewId);
        if (view != null) {
            view.setTextColor(color);
        }
    }

    /** Returns a tinted copy: the shared drawable of the resource keeps its colours. */
    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Shows the text with its web URLs as links. */
    public static void linkify(TextView view, String text) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.WEB_URLS);
    }
}
