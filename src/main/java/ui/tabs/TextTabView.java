/*
 * Shows a tab with a text title, and a badge only when asked. When the badge is shown, a separate
 * accessibility text becomes the tab's description in place of the title.
 */
package ui.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app74477447.R;

public class TextTabView extends TabView {

    public TextTabView(Context context, String titleString) {
        // Passes false for the badge, so the title is also used as the description.
        this(context, titleString, false, titleString);
    }

    public ImageView getImageView() {
        return (ImageView) findViewById(R.id.icon);
    }

    public TextView getTextView() {
        return (TextView) findViewById(R.id.textView);
    }

    public TextTabView(Context context, String titleString, boolean showBadge, String accessibilityContentDescription) {
        super(context);
        findViewById(R.id.textView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textView)).setText(titleString);

        // Without a badge, the accessibility argument is ignored.
        if(!showBadge) {
            setContentDescription(titleString);
        } else {
            setContentDescription(accessibilityContentDescription);
        }

        if (showBadge) {
            showBadge();
        } else {
            hideBadge();
        }
    }
}
