package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose text gets clickable links of the enabled kinds: 0 hashtags, 2 http(s) URLs,
 * 4 "www." addresses without a scheme, 5 the exact strings of the custom pattern. Kinds apply in
 * the order they were enabled; where two overlap, the first wins.
 */
public class MelvovioTextView extends AppCompatTextView {

    public interface ClickListener {
        void onTextClicked(Context context, int type, String text, int start, int end);
    }

    /** The rest of a link, ending before trailing punctuation. */
    private static final String LINK_TAIL = "\\S+?(?=[.,;:!?)\"']*(?:\\s|$))";
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final Pattern WEB_URL = Pattern.compile("(?i)https?://" + LINK_TAIL);
    /** Not after "/", so the "www." inside a URL with a scheme stays part of that URL. */
    private static final Pattern WWW = Pattern.compile("(?i)(?<![\\w./])www\\." + LINK_TAIL);

    private final Set<Integer> modes = new LinkedHashSet<>();
    private Pattern customPattern;
    private ClickListener clickListener;

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeType(int mode) {
        if (modes.add(mode)) {
            setText(getText());
        }
    }

    /** Longer strings are tried first, so "@Ann_Lee_Ray" is not cut short by "@Ann_Lee". */
    public void setCustomPattern(ArrayList<String> strings) {
        ArrayList<String> sorted = new ArrayList<>(strings);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String string : sorted) {
            if (!string.isEmpty()) {
                regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(string));
            }
        }
        customPattern = regex.length() == 0 ? null : Pattern.compile(regex.toString());
        setText(getText());
    }

    /** Links take taps only once a listener is set, so elsewhere a tap goes to the view's own click. */
    public void setClickListener(ClickListener listener) {
        clickListener = listener;
        setMovementMethod(listener == null ? null : LinkMovementMethod.getInstance());
    }

    /** The super constructor sets the text before this class's fields exist, hence the null check. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(modes == null || text == null ? text : linkify(text), type);
    }

    private CharSequence linkify(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        for (Link old : spannable.getSpans(0, spannable.length(), Link.class)) {
            spannable.removeSpan(old);
        }
        for (int mode : modes) {
            Pattern pattern = mode == 0 ? HASHTAG : mode == 2 ? WEB_URL : mode == 4 ? WWW : mode == 5 ? customPattern : null;
            if (pattern == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(spannable);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (spannable.getSpans(start, end, Link.class).length == 0) {
                    spannable.setSpan(new Link(mode, matcher.group(), start, end), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    private class Link extends ClickableSpan {

        private final int type;
        private final String text;
        private final int start;
        private final int end;

        Link(int type, String text, int start, int end) {
            this.type = type;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (clickListener != null) {
                clickListener.onTextClicked(widget.getContext(), type, text, start, end);
            }
        }
    }
}
