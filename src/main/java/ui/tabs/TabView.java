/*
 * A centered tab container built from one inflated layout, with a badge that can be shown or
 * hidden.
 */
package ui.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app74477447.R;

public class TabView extends LinearLayout {

    View contentView;

    public TabView(Context context) {
        super(context);
        // When given a non-null root, inflate attaches the layout to this view and returns this
        // view, so contentView is the tab itself.
        contentView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
        setGravity(Gravity.CENTER);
    }

    public void hideBadge() {
        findViewById(R.id.badge).setVisibility(View.GONE);
    }

    public void showBadge() {
        findViewById(R.id.badge).setVisibility(View.VISIBLE);
    }

    /**
     * This overload takes a String and passes it to the tab view's own description.
     */
    public void setContentDescription(String desc) {
        contentView.setContentDescription(desc);
    }
}
