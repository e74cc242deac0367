/*
 * Drives the collections tab end to end under Robolectric: creating colour and palette collections
 * from the tab and from the add-to-collection sheets, the free limits, renaming, deleting,
 * removing items, pull-to-refresh and the palette collection detail screen. Small helpers read
 * text, press a MaterialDialog's positive button, type names and pick overflow items, and the
 * helpers that act call TestSupport.idle before returning. Some tests store data through
 * PaletteUtils before launching MainActivity, so the screen must show what storage holds.
 * ProListener counts ProEvent posts on the shared bus.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.palette.model.ColorItem;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;
import cyralin.palette.MainActivity;
import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import cyralin.palette.collection.PaletteCollectionDetailActivity;
import cyralin.palette.model.PaletteItem;
import cyralin.palette.palette.PaletteActivity;

/** Colour and palette collections, their sheets and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @Before
    public void setUp() throws Exception {
        // Every test assumes nothing is stored at the start; the first one expects the
        // no-colour-collection summary straight away.
        TestSupport.freshStart();
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // Assumes the last dialog shown is a MaterialDialog; any other dialog fails this cast.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Idling after the click lets anything the click queued run before the caller asserts.
        TestSupport.idle();
    }

    /** Types the name into the latest input dialog and presses its positive button. */
    private static MaterialDialog enterName(String name) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(name);
        press(dialog);
        // Returned so callers can check whether the dialog closed after the press.
        return dialog;
    }

    /** Picks an item of the card's overflow popup: 0 edit, 1 delete. */
    private static void overflow(View row, int item) {
        TestSupport.click(row, R.id.overflow_menu);
        // The popup is read back as the latest one shown in the application, so the overflow menu
        // must be the most recently opened popup.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        // A null view is enough here, because the item is chosen by position and its id comes from
        // the menu's adapter.
        menu.performItemClick(null, item, menu.getItemIdAtPosition(item));
        TestSupport.idle();
    }

    private static List<Palette.Swatch> palette(int... rgbs) {
        List<Palette.Swatch> swatches = new ArrayList<>();
        for (int i = 0; i < rgbs.length; i++) {
            // OR-ing in 0xFF000000 makes each colour opaque, and the population drops by one per
            // position: palette(0x112233, 0x445566) gives 0xFF112233 with 90 and 0xFF445566 with
            // 89.
            swatches.add(new Palette.Swatch(0xFF000000 | rgbs[i], 90 - i));
        }
        return swatches;
    }

    @Test
    public void createFromTabThenAddColourAndPaletteThroughTheSheets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = TestSupport.showTab(activity, 3);
        assertEquals(activity.getString(R.string.no_color_collection), text(root, R.id.data_summary));
        TestSupport.click(root, R.id.fab_add_new_collection);
        assertFalse(enterName("Reds").isShowing());
        RecyclerView colourCollections = TestSupport.laidOut(root, R.id.recycler_view_color_collections);
        assertEquals("Reds", text(colourCollections.getChildAt(0), R.id.tv_name));
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());

        // the colour sheet creates "Oranges" and lists both; a tap adds to "Reds", twice refused
        for (int i = 0; i < 2; i++) {
            AddColorToCollectionBottomSheet sheet = new AddColorToCollectionBottomSheet(activity,
                    false, new ColorItem(0, "#FF8800", "1"));
            sheet.show();
            TestSupport.idle();
            if (i == 0) {
                TestSupport.click(sheet.findViewById(android.R.id.content), R.id.btn_create_new_collection);
                enterName("Oranges");
            }
            RecyclerView rows = TestSupport.laidOut(sheet.findViewById(android.R.id.content),
                    R.id.recycler_view_color_collections);
            // Reds is row 1 because the newer Oranges is listed first.
            assertEquals("Reds", text(rows.getChildAt(1), R.id.tv_name));
            rows.getChildAt(1).performClick();
            TestSupport.idle();
            // The sheet closes after a tap whether the colour was added or refused.
            assertFalse(sheet.isShowing());
        }
        assertEquals(activity.getString(R.string.color_already_added_to_that_collection, "Reds"),
                TestSupport.toastText());
        // Row 1 of the tab is Reds for the same newest-first reason, and its count of 1 shows that
        // the second tap added nothing.
        View card = TestSupport.laidOut(root, R.id.recycler_view_color_collections).getChildAt(1);
        assertEquals(activity.getString(R.string.x_color_count, 1), text(card, R.id.tv_color_count));
        assertEquals(1, TestSupport.laidOut(card, R.id.recycler_view_colors).getAdapter().getItemCount());

        // the palette sub-tab is kept; the palette sheet creates a collection and adds to it once
        TestSupport.click(root, R.id.tv_tab_fav_palettes);
        // Choosing the palette sub-tab writes its index 1 under selected_collection_tab_index; the
        // default of -1 would show if nothing were written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("selected_collection_tab_index", -1));
        assertEquals(activity.getString(R.string.no_palette_collection), text(root, R.id.data_summary));
        for (long id = 1; id <= 2; id++) {
            AddPaletteToCollectionDialog sheet = new AddPaletteToCollectionDialog(activity,
                    new PaletteItem(id, "name", palette(0x112233, 0x445566)));
            sheet.show();
            TestSupport.idle();
            if (id == 1) {
                TestSupport.click(sheet.findViewById(android.R.id.content), R.id.btn_create_new_collection);
                enterName("Sunset");
            }
            TestSupport.laidOut(sheet.findViewById(android.R.id.content), R.id.recycler_view_color_collections)
                    .getChildAt(0).performClick();
            TestSupport.idle();
        }
        assertEquals(activity.getString(R.string.palette_already_added_to_that_collection, "Sunset"),
                TestSupport.toastText());
        RecyclerView paletteCollections = TestSupport.laidOut(root, R.id.recycler_view_palette_collections);
        assertEquals("Sunset", text(paletteCollections.getChildAt(0), R.id.tv_name));
        assertEquals(activity.getString(R.string.x_palette_count, 1),
                text(paletteCollections.getChildAt(0), R.id.tv_color_count));
    }

    public static class ProListener {
        /**
         * Counts deliveries; the test registers it only around the pro dialog.
         */
        int count;

        @Subscribe
        public void onPro(ProEvent event) {
            count++;
        }
    }

    @Test
    public void freeLimitEmptyNameRenameAndDelete() {
        // One colour collection already exists before launch, so the next one crosses the free
        // limit.
        PaletteUtils.createColorCollection("Only");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = TestSupport.showTab(activity, 3);
        ProListener pro = new ProListener();
        PaletteApplication.eventBus.register(pro);
        // The finally block unregisters the listener even if an assert fails, so it never stays on
        // the static bus into later tests.
        try {
            TestSupport.click(root, R.id.fab_add_new_collection);
            assertEquals(activity.getString(R.string.creating_more_than_one_color_collection_req_pro),
                    dialog().getContentView().getText().toString());
            press(dialog());
            // Pressing the pro dialog's positive button posts exactly one ProEvent and creates no
            // collection, as the count of 1 below shows.
            assertEquals(1, pro.count);
        } finally {
            PaletteApplication.eventBus.unregister(pro);
        }
        assertEquals(1, PaletteUtils.getColorCollectionCount());

        // palettes: an empty name creates nothing and closes; one is free, the next needs pro
        TestSupport.click(root, R.id.tv_tab_fav_palettes);
        TestSupport.click(root, R.id.fab_add_new_collection);
        // An empty name closes the dialog without creating anything and does not use up the one
        // free palette collection, since First is still allowed afterwards.
        assertFalse(enterName("").isShowing());
        assertEquals(0, PaletteUtils.getPaletteCollectionCount());
        TestSupport.click(root, R.id.fab_add_new_collection);
        enterName("First");
        TestSupport.click(root, R.id.fab_add_new_collection);
        assertEquals(activity.getString(R.string.creating_more_than_one_palette_collection_req_pro),
                dialog().getContentView().getText().toString());
        dialog().dismiss();
        // Setting pro_user_enabled directly lifts the limit without any dialog.
        PaletteUtils.saveBooleanPreference("pro_user_enabled", true);
        TestSupport.click(root, R.id.fab_add_new_collection);
        enterName("Second");
        assertEquals(2, PaletteUtils.getPaletteCollectionCount());

        // rename keeps the old name for an empty one; delete asks, naming the collection
        RecyclerView palettes = TestSupport.laidOut(root, R.id.recycler_view_palette_collections);
        // Second is newer, so it is row 0 and First is row 1.
        overflow(palettes.getChildAt(1), 0);
        enterName("");
        overflow(palettes.getChildAt(1), 0);
        // Reopening the editor shows First filled in, which proves the empty rename kept the old
        // name.
        assertEquals("First", dialog().getInputEditText().getText().toString());
        enterName("Renamed");
        assertEquals("Renamed", text(TestSupport.laidOut(root, R.id.recycler_view_palette_collections)
                .getChildAt(1), R.id.tv_name));
        // The same RecyclerView reference still works after the rename, so the list is updated in
        // place rather than replaced.
        overflow(palettes.getChildAt(1), 1);
        assertEquals(activity.getString(R.string.md_delete_x_collection, "Renamed"),
                text(dialog().getCustomView(), R.id.text));
        press(dialog());
        assertEquals(1, palettes.getAdapter().getItemCount());
        assertEquals("Second", PaletteUtils.loadPaletteCollections(true).get(0).getName());

        // the colour card's overflow renames and deletes too; the empty state follows
        TestSupport.click(root, R.id.tv_tab_fav_colors);
        // Only is still the sole colour collection, so it is row 0.
        overflow(TestSupport.laidOut(root, R.id.recycler_view_color_collections).getChildAt(0), 0);
        enterName("Greens");
        assertEquals("Greens", PaletteUtils.loadColorCollections(true).get(0).getName());
        overflow(TestSupport.laidOut(root, R.id.recycler_view_color_collections).getChildAt(0), 1);
        press(dialog());
        assertEquals(0, PaletteUtils.getColorCollectionCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(activity.getString(R.string.no_color_collection), text(root, R.id.data_summary));
    }

    @Test
    public void colourLeavesItsCollectionPullReloadsAndDetailScreenOpensAndRemoves() throws Exception {
        // Stores, before launch, one palette collection holding palette 1 with two colours and
        // palette 2 with three, and one colour collection holding one colour.
        PaletteUtils.createPaletteCollection("Trip");
        long tripId = PaletteUtils.loadPaletteCollections(true).get(0).getId();
        PaletteUtils.addPaletteToCollection(new PaletteItem(1L, "name", palette(0x101010, 0x202020)), tripId);
        PaletteUtils.addPaletteToCollection(new PaletteItem(2L, "name", palette(0x303030, 0x404040, 0x505050)), tripId);
        PaletteUtils.createColorCollection("Reds");
        long redsId = PaletteUtils.loadColorCollections(true).get(0).getId();
        PaletteUtils.addColorToCollection(new ColorItem(0, "#AA0000", "1"), redsId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = TestSupport.showTab(activity, 3);

        // a colour tapped in its collection opens the use-colour sheet (from 103), which removes it
        RecyclerView colourCollections = TestSupport.laidOut(root, R.id.recycler_view_color_collections);
        TestSupport.laidOut(colourCollections.getChildAt(0), R.id.recycler_view_colors).getChildAt(0).performClick();
        TestSupport.idle();
        View sheet = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UseColorModalBottomSheet")).getView();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.use_color_remove_from_this_collection).getVisibility());
        TestSupport.click(sheet, R.id.use_color_remove_from_this_collection);
        assertEquals(0, PaletteUtils.findColorCollection(redsId).getSize());
        assertEquals(activity.getString(R.string.x_color_count, 0),
                text(TestSupport.laidOut(root, R.id.recycler_view_color_collections).getChildAt(0), R.id.tv_color_count));

        // pull-to-refresh reloads what was stored behind the list's back
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh_layout);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("color_collections", "[]").commit();
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertEquals(true, swipe.isEnabled());
        // Refreshing is switched on first, so the assertFalse below shows that the handler turns
        // it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        // The count drops to 0 only if the refresh read storage again.
        assertEquals(0, colourCollections.getAdapter().getItemCount());

        TestSupport.click(root, R.id.tv_tab_fav_palettes);
        TestSupport.laidOut(root, R.id.recycler_view_palette_collections).getChildAt(0).performClick();
        PaletteCollectionDetailActivity detail = Robolectric.buildActivity(
                PaletteCollectionDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView palettes = TestSupport.laidOut(detail.getWindow().getDecorView(), R.id.recycler_view);
        assertEquals(2, palettes.getAdapter().getItemCount());

        // the older, two-colour palette is the second row: a tap shows it in mode 108
        palettes.getChildAt(1).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(108, open.getIntExtra("from", 0));
        PaletteActivity screen = Robolectric.buildActivity(PaletteActivity.class, open).setup().get();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        screen.finish();

        // a long press on the newer, three-colour palette asks and removes it from the
        // collection; both lists follow, and its row shows the two colours left
        palettes.getChildAt(0).performLongClick();
        TestSupport.idle();
        press(dialog());
        assertEquals(1, palettes.getAdapter().getItemCount());
        // The palette left is id 1, which proves the long-pressed row 0 was palette 2.
        assertEquals(1L, PaletteUtils.findPaletteCollection(tripId).getItems().get(0).getId());
        TestSupport.assertTiles(TestSupport.laidOut(detail.getWindow().getDecorView(), R.id.recycler_view), 2);
        assertEquals(activity.getString(R.string.x_palette_count, 1), text(
                TestSupport.laidOut(root, R.id.recycler_view_palette_collections).getChildAt(0), R.id.tv_color_count));

        // a collection no longer stored closes its screen
        assertTrue(Robolectric.buildActivity(PaletteCollectionDetailActivity.class, new Intent()
                .putExtra("extra_palette_collection_id", tripId + 1)).setup().get().isFinishing());
    }
}
