package ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.melvovio.app74477447.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textTabShowsTitleAndBadgeAndIsReadAloud() {
        TextTabView plain = new TextTabView(context, "Agenda");
        assertEquals(View.VISIBLE, plain.getTextView().getVisibility());
        assertEquals("Agenda", plain.getTextView().getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, plain.getImageView().getVisibility());
        assertEquals("Agenda", plain.getContentDescription());

        TextTabView badged = new TextTabView(context, "News", true, "News, 3 new items");
        assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
        assertEquals("News, 3 new items", badged.getContentDescription());
        badged.hideBadge();
        assertEquals(View.GONE, badged.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void iconTabShowsItsIcon() {
        IconTabView tab = new IconTabView(context, R.drawable.ic_info);
        ImageView icon = tab.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_info, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, tab.findViewById(R.id.textView).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
    }
}
