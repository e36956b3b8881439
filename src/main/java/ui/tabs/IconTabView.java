/*
 * Shows a tab with an image: the base constructor inflates the shared tab layout, then this
 * reveals the icon view and loads the given drawable.
 */
package ui.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app74477447.R;

public class IconTabView extends TabView {

    public IconTabView(Context context, int iconResId) {
        super(context);
        findViewById(R.id.icon).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.icon)).setImageResource(iconResId);
    }
}
