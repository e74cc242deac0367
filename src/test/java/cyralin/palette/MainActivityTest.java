/*
 * Checks that MainActivity opens with four labelled tabs, and that selecting each tab moves the
 * pager to it and shows a fragment holding that tab's own view.
 */
package cyralin.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsEachShowingItsViews() {
        // setup() takes the activity through create, start and resume, so its tabs and pager exist
        // before they are queried.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText().toString());
        assertEquals("Collections", tabs.getTabAt(3).getText().toString());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // One view id per tab, in tab order, each looked up in the fragment that its tab shows.
        int[] ownViews = {R.id.swipe_refresh_layout, R.id.btn_take_photo, R.id.tv_tab_fav_photos,
                R.id.fab_add_new_collection};
        for (int i = 0; i < 4; i++) {
            View shown = TestSupport.showTab(activity, i);
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(shown.findViewById(ownViews[i]));
        }
    }
}
