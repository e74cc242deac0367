/*
 * Drives MainActivity's favourites tab (tab index 2) and its three sub-tabs under Robolectric.
 * Each test seeds favourites through PaletteUtils before or while the tab is shown, then checks
 * list counts, visibility, the empty-state icon and text, and the intent or sheet a tap opens.
 * Every test starts from TestSupport.freshStart and builds its own activity. After each action the
 * looper runs through TestSupport.idle, because sheets, dialogs and list updates appear only once
 * queued work has run. The palette screen is built from the intent the tab started, so a change it
 * makes to the favourites can be checked back in the tab that is still shown.
 */
package app.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.palette.model.ColorItem;
import app.palette.model.PendingItem;
import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import cyralin.palette.model.PaletteItem;
import cyralin.palette.palette.PaletteActivity;
import feed.FeedServer;

/** The Favourites tab with its photos / colours / palettes sub-tabs. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }


    /**
     * Builds count swatches whose colours step by 0x11 from rgbBase with full alpha and falling
     * populations; palette(3, 0x402010) gives 0xFF402010, 0xFF402021 and 0xFF402032 with
     * populations 100, 99 and 98, so each palette's first swatch is known.
     */
    private static List<Palette.Swatch> palette(int count, int rgbBase) {
        List<Palette.Swatch> swatches = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            swatches.add(new Palette.Swatch(0xFF000000 | (rgbBase + i * 0x11), 100 - i));
        }
        return swatches;
    }
    /** Asserts the empty layout shows the icon and returns its message. */
    private static String emptyState(View root, CommunityMaterial.Icon icon) {
        // Checks the one empty layout that all sub-tabs share, so it works for whichever sub-tab
        // is selected; the cast fails if data_image holds anything but an IconicsDrawable.
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(icon, ((IconicsDrawable) ((ImageView) root.findViewById(R.id.data_image))
                .getDrawable()).getIcon());
        return ((TextView) root.findViewById(R.id.data_summary)).getText().toString();
    }

    /** Taps the favourite row of the palette screen's use-palette sheet. */
    private static void toggleFavourite(PaletteActivity screen) {
        // The sheet is looked up by fragment tag, so the overflow tap must be idled first or the
        // fragment may not be added yet.
        click(screen, R.id.overflow_menu);
        TestSupport.click(((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("UsePaletteModalBottomSheet")).getView(), R.id.use_palette_toggle_fav);
    }

    private static void click(PaletteActivity screen, int id) {
        // Idles after the click so whatever the tap shows is in place before the caller looks for
        // it.
        screen.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Stores a favourite photo as the palette screen's heart does. */
    private static void favouritePhoto(String id) {
        // Only id, size, colour and URL are set; the URL is built from the id under a folder with
        // no such file.
        PendingItem photo = new PendingItem();
        photo.setId(id);
        photo.setWidth(40);
        photo.setHeight(30);
        photo.setColor("#336699");
        photo.setRegularUrl("file:///nonexistent/" + id + ".png");
        ArrayList<PendingItem> feed = new ArrayList<>();
        feed.add(photo);
        // The photo is put in the backup list first and then restored by its id; these two calls
        // together store it as a favourite.
        PaletteUtils.setFavouriteImagesBackup(feed);
        PaletteUtils.restoreFavouriteImage(id);
    }

    @Test
    public void storedColourAndPaletteShowInTheTabAndOpen() {
        // Seeds one favourite of each kind before the activity starts, so the tab reads them on
        // its first load; the photo is used at the end to show that the palettes sub-tab stays
        // empty regardless.
        favouritePhoto("fav-photo-0");
        PaletteUtils.addFavouriteColor(new ColorItem(0, "#FF8800", "1"));
        PaletteUtils.addFavouritePalette(palette(8, 0x102030));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written after MainActivity is up but before the palette screen is built, so it matters
        // to that screen: the eight-swatch palette(8, 0x102030) opens there with six rows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("showOnlyMajorColors", true).commit();
        View root = TestSupport.showTab(activity, 2);

        // laidOut returns the list after layout, so getChildAt(0) is a real row that can be
        // clicked.
        TestSupport.click(root, R.id.tv_tab_fav_colors);
        RecyclerView colours = TestSupport.laidOut(root, R.id.recycler_view_favourite_colors);
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(1, colours.getAdapter().getItemCount());
        // Tapping the colour row opens the use-colour sheet, whose arguments carry the tapped hex
        // under "hex code".
        colours.getChildAt(0).performClick();
        TestSupport.idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UseColorModalBottomSheet");
        assertEquals("#FF8800", sheet.getArguments().getString("hex code"));
        sheet.dismiss();

        TestSupport.click(root, R.id.tv_tab_fav_palettes);
        // The palettes sub-tab is saved as index 2 in the default preferences; this is what brings
        // it back on the next start at the end of the test.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("selected_fav_tab_index", -1));
        RecyclerView palettes = TestSupport.laidOut(root, R.id.recycler_view_favourite_palettes);
        assertEquals(View.VISIBLE, palettes.getVisibility());
        assertEquals(1, palettes.getAdapter().getItemCount());
        palettes.getChildAt(0).performClick();
        // The tab starts PaletteActivity itself; the intent is read from the activity's shadow and
        // carries mode 107 in "from".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(107, intent.getIntExtra("from", 0));

        // mode 107 shows the stored palette, its first six with showOnlyMajorColors; its
        // favourite action removes it, and the open tab follows
        PaletteActivity screen = Robolectric.buildActivity(PaletteActivity.class, intent).setup().get();
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        toggleFavourite(screen);
        // Storage and the tab's adapter both drop to zero without the tab being shown again, so
        // the fragment follows favourite changes while it stays on screen.
        assertEquals(0, PaletteUtils.loadFavouritePalettes(true).size());
        assertEquals(0, palettes.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_favourite_palette),
                emptyState(root, CommunityMaterial.Icon.cmd_palette));

        // the chosen sub-tab comes back with the next start, empty even while photos are stored
        View again = TestSupport.showTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        // A new MainActivity reads the stored sub-tab index: the palettes indicator shows, the
        // photos indicator keeps its space but is INVISIBLE, and the empty list is GONE although
        // fav-photo-0 is still stored.
        assertEquals(View.GONE, again.findViewById(R.id.recycler_view_favourite_palettes).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tab_fav_palettes_indicator).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tab_fav_photos_indicator).getVisibility());
        assertEquals(activity.getString(R.string.no_favourite_palette),
                emptyState(again, CommunityMaterial.Icon.cmd_palette));
    }

    @Test
    public void listsFollowChangesLongPressRemovesAndEmptyStates() {
        // The three-colour palette is added first; the long press on row 1 later removes it, so
        // the newest palette is listed on top.
        PaletteUtils.addFavouritePalette(palette(3, 0x402010));
        PaletteUtils.addFavouritePalette(palette(4, 0x201040));
        PaletteUtils.addFavouriteColor(new ColorItem(0, "#123456", "1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = TestSupport.showTab(activity, 2);
        // No photo is stored yet and the photos sub-tab is the one shown, so its empty state
        // appears.
        assertEquals(activity.getString(R.string.no_favourite_photo),
                emptyState(root, CommunityMaterial.Icon.cmd_image));

        // a photo favourited meanwhile shows up and opens its palette (mode 103)
        favouritePhoto("fav-photo-1");
        // Idling lets the already-shown tab react to the newly stored photo, which hides the empty
        // layout.
        TestSupport.idle();
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());
        // The tap goes to the row's thumbnail view, not to the row itself; it starts the palette
        // screen in mode 103 with the photo id.
        TestSupport.click(TestSupport.laidOut(root, R.id.recycler_view).getChildAt(0), R.id.thumbnail);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(103, open.getIntExtra("from", 0));
        assertEquals("fav-photo-1", open.getStringExtra("id"));
        // Removing the only stored photo brings the empty layout back, again without the tab being
        // shown anew.
        PaletteUtils.removeFavouriteImage("fav-photo-1");
        TestSupport.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());

        // a long press asks, then removes that palette (the older, three-colour one)
        TestSupport.click(root, R.id.tv_tab_fav_palettes);
        RecyclerView palettes = TestSupport.laidOut(root, R.id.recycler_view_favourite_palettes);
        // A long press opens a confirming MaterialDialog, and only its positive button removes the
        // palette, so the looper runs before the dialog is fetched.
        palettes.getChildAt(1).performLongClick();
        TestSupport.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idle();
        List<List<Palette.Swatch>> left = PaletteUtils.loadFavouritePalettes(true);
        assertEquals(1, left.size());
        // The remaining palette starts with 0xFF201040, the first swatch of palette(4, 0x201040),
        // so the three-colour one is the one that went.
        assertEquals(0xFF201040, left.get(0).get(0).getRgb());
        assertEquals(1, palettes.getAdapter().getItemCount());
        // a one-colour palette takes a row that showed more colours
        PaletteUtils.addFavouritePalette(palette(1, 0x00AA00));
        // Idling lets the new one-colour palette reach the same list before
        // TestSupport.assertTiles inspects its rows.
        TestSupport.idle();
        TestSupport.assertTiles(TestSupport.laidOut(root, R.id.recycler_view_favourite_palettes), 1, 6);
        // Index 0 is removed twice because after the first removal the remaining palette moves up
        // to index 0.
        PaletteUtils.removeFavouritePalette(0);
        PaletteUtils.removeFavouritePalette(0);
        TestSupport.idle();
        // With no palettes left, the list itself is GONE and the shared empty layout takes its
        // place.
        assertEquals(View.GONE, palettes.getVisibility());
        assertEquals(activity.getString(R.string.no_favourite_palette),
                emptyState(root, CommunityMaterial.Icon.cmd_palette));

        TestSupport.click(root, R.id.tv_tab_fav_colors);
        RecyclerView colours = TestSupport.laidOut(root, R.id.recycler_view_favourite_colors);
        // The colours sub-tab still holds #123456, so switching to it hides the empty layout left
        // by the palettes sub-tab.
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());
        // A ColorItem built with the same values as the stored one removes it; the adapter then
        // has no rows and the colours empty state shows.
        PaletteUtils.removeFavouriteColor(new ColorItem(0, "#123456", "1"));
        TestSupport.idle();
        assertEquals(0, colours.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_favourite_color),
                emptyState(root, CommunityMaterial.Icon.cmd_format_color_fill));
    }

    /** Taps the Popular tab's photo at position and favourites it on the palette screen. */
    private static void favouritePopularPhoto(MainActivity activity, int position) throws Exception {
        // Rows arrive only after the served page loads, so this waits until more rows than
        // position are laid out.
        View popular = TestSupport.showTab(activity, 0);
        TestSupport.waitFor(() -> TestSupport.laidOut(popular, R.id.recycler_view).getChildCount() > position);
        TestSupport.click(((RecyclerView) popular.findViewById(R.id.recycler_view)).getChildAt(position), R.id.thumbnail);
        // The started intent feeds a new PaletteActivity, and its favourite menu item stores the
        // photo.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        shadowOf(Robolectric.buildActivity(PaletteActivity.class, opened).setup().get())
                .clickMenuItem(R.id.action_favourite);
    }

    @Test
    public void photoFavouritedWhileAnotherTabIsShownIsListedOnReturn() throws Exception {
        // The finally block stops the server even when an assertion fails.
        FeedServer feed = TestSupport.startFeed(new File("stubs/feed"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            favouritePopularPhoto(activity, 0);
            // Each photo is favourited while the Popular tab is shown, and the count rises on each
            // return to tab 2, so the favourites list reloads when the tab comes back, not only at
            // start.
            assertEquals(1, TestSupport.laidOut(TestSupport.showTab(activity, 2), R.id.recycler_view)
                    .getAdapter().getItemCount());
            favouritePopularPhoto(activity, 1);
            assertEquals(2, TestSupport.laidOut(TestSupport.showTab(activity, 2), R.id.recycler_view)
                    .getAdapter().getItemCount());
        } finally {
            feed.stop();
        }
    }

    /**
     * A palette favourited on the palette screen comes back from a reload with its swatches, padded
     * as loadFavouritePalettes' comment says (two copies of the last one); a second reload keeps it.
     */
    @Test
    public void paletteSavedFromPaletteScreenComesBackAfterReload() throws Exception {
        // The palette goes into a new collection so the palette screen can open it in mode 108 by
        // collection id and position 0.
        PaletteUtils.createPaletteCollection("Saved");
        long id = PaletteUtils.loadPaletteCollections(true).get(0).getId();
        List<Palette.Swatch> shown = palette(4, 0x304050);
        // the palette screen's list ends with two copies of its last swatch
        shown.add(shown.get(3));
        shown.add(shown.get(3));
        // The item gets a copy of shown, so the later comparison uses the test's own list.
        PaletteUtils.addPaletteToCollection(new PaletteItem(5L, "name", new ArrayList<>(shown)), id);
        Intent intent = new Intent().putExtra("from", 108).putExtra("position", 0)
                .putExtra("palette_collection_id", id);
        toggleFavourite(Robolectric.buildActivity(PaletteActivity.class, intent).setup().get());

        // freshStart runs on each of the two passes, and each pass must load the same six swatches
        // and report them as a favourite.
        for (int reload = 0; reload < 2; reload++) {
            TestSupport.freshStart();
            assertEquals(shown, PaletteUtils.loadFavouritePalettes(true).get(0));
            assertTrue(PaletteUtils.isPaletteFavourite(shown));
        }
    }
}
