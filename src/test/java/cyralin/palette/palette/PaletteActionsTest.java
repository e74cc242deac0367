/*
 * Tests the palette screen's use-palette sheet and swatch settings sheet on a real screen loaded
 * from the feed server, with a content provider registered under the MediaStore authority to
 * capture what the app saves. Each test opens a PaletteActivity and taps rows through tapSheetRow,
 * which waits for the sheet to open and to close again. It then checks favourites, the clipboard,
 * started intents, stored preferences and the files the provider received. The provider's latch
 * lets a test hold a save in the middle of its insert, to see what a second request does
 * meanwhile.
 */
package cyralin.palette.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.collections.AddPaletteToCollectionDialog;
import app.palette.util.PaletteUtils;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import feed.FeedServer;

/**
 * The palette actions: the use-palette sheet's rows and the swatch settings sheet, driven
 * into the palette screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaletteActionsTest {

    /** Stands in for the system's media store: keeps what is inserted and written. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Kept in insertion order, so keySet().iterator().next() gives the first Uri the app
         * inserted.
         */
        final Map<Uri, ContentValues> inserted = new LinkedHashMap<>();
        /**
         * A fresh temporary directory per provider; setUp registers a new provider for each test,
         * so one test's saves never show up in another.
         */
        final File dir;
        /** Holds each insert until a test lets it go. */
        volatile CountDownLatch hold = new CountDownLatch(0);

        public MediaStoreStandIn() throws Exception {
            dir = Files.createTempDirectory("media").toFile();
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // Blocks the inserting thread until hold reaches zero; the default latch of zero
                // lets inserts pass at once.
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Items are numbered by the count of all inserts: the first gets /1 under its
            // collection and the second /2 even if its collection differs, so every returned Uri
            // is distinct.
            Uri item = uri.buildUpon().appendPath(String.valueOf(inserted.size() + 1)).build();
            // Copied so that later changes to the app's values object do not alter what the test
            // reads.
            inserted.put(item, new ContentValues(values));
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A mode such as "w" parses to write, create and truncate, so the first write creates
            // the file under dir.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri uri) {
            // Flattens the Uri path into one file name: /external/images/media/1 becomes
            // _external_images_media_1.
            return new File(dir, uri.getPath().replace('/', '_'));
        }

        // update is only answered; the rest is not used by the app
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    private FeedServer feed;
    private MediaStoreStandIn media;

    @Before
    public void setUp() throws Exception {
        // Clears the PaletteUtils statics first so that favourites from a previous test do not
        // carry into this one.
        TestSupport.freshStart();
        feed = TestSupport.startFeed(new File("stubs/feed"));
        // Registered under MediaStore.AUTHORITY, so the app's content resolver calls for images
        // and downloads reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    private PaletteActivity openPhoto(String name) throws Exception {
        // Each call asks for p1.png under its own query string; the hex codes every test expects
        // show that the same three-colour image comes back.
        return PaletteScreenTest.open(new Intent().putExtra("from", 104)
                .putExtra("url", feed.baseUrl() + "img/p1.png?x=" + name));
    }

    /** Opens the use-palette sheet from the screen's overflow button and taps one of its rows. */
    private static String tapSheetRow(PaletteActivity activity, int row) throws Exception {
        activity.findViewById(R.id.overflow_menu).performClick();
        // Waits for the sheet fragment to be added before reading its view, because showing a
        // DialogFragment commits its transaction asynchronously.
        TestSupport.waitFor(() -> sheet(activity, "UsePaletteModalBottomSheet") != null);
        DialogFragment sheet = sheet(activity, "UsePaletteModalBottomSheet");
        TextView rowView = sheet.getView().findViewById(row);
        // The label is read before the tap, so a toggle row returns the state it showed, not the
        // new one.
        String text = rowView.getText().toString();
        rowView.performClick();
        // Waiting for the sheet to go keeps the next call from finding this same sheet under the
        // same tag.
        TestSupport.waitFor(() -> sheet(activity, "UsePaletteModalBottomSheet") == null);
        return text;
    }

    /**
     * Returns null when no fragment carries the tag, which both waits in tapSheetRow rely on.
     */
    private static DialogFragment sheet(PaletteActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String written(Uri uri) throws Exception {
        return new String(Files.readAllBytes(media.file(uri).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void usePaletteRowsActOnTheShownPalette() throws Exception {
        PaletteActivity activity = openPhoto("actions");
        // Every code ends with a newline, the last one included, in the exact form that is copied,
        // shared and saved.
        String hexCodes = "#D02828\n#1870D0\n#F8C028\n";

        // Tapped while the palette is not yet a favourite, so the label reads Add; the tap stores
        // the shown palette, whose first swatch is the red.
        assertEquals("Add to favourite palettes", tapSheetRow(activity, R.id.use_palette_toggle_fav));
        List<List<Palette.Swatch>> favourites = PaletteUtils.loadFavouritePalettes(true);
        assertEquals(1, favourites.size());
        assertEquals(0xFFD02828, favourites.get(0).get(0).getRgb());
        // The second tap finds the palette stored, so the label reads Remove, and the stored list
        // ends up empty.
        assertEquals("Remove from favourite palettes", tapSheetRow(activity, R.id.use_palette_toggle_fav));
        assertTrue(PaletteUtils.loadFavouritePalettes(true).isEmpty());

        tapSheetRow(activity, R.id.use_palette_copy_hex_codes);
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hexCodes, cb.getPrimaryClip().getItemAt(0).getText().toString());

        tapSheetRow(activity, R.id.use_palette_share_hex_codes);
        // Sharing starts an activity whose EXTRA_TEXT carries the same text.
        assertEquals(hexCodes, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapSheetRow(activity, R.id.use_palette_save_as_text);
        assertEquals(activity.getString(R.string.palette_saved_as_text), TestSupport.toastText());
        // The provider is new for this test, so its first key is this text file.
        Uri saved = media.inserted.keySet().iterator().next();
        // Saved into Downloads as plain text, and the written bytes are exactly the hex codes.
        assertTrue(saved.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("text/plain", media.inserted.get(saved).getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(hexCodes, written(saved));

        tapSheetRow(activity, R.id.use_palette_share_as_text);
        // Sharing text goes through a chooser whose wrapped ACTION_SEND intent streams a Uri from
        // this provider holding the same codes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(hexCodes, written(shared));

        tapSheetRow(activity, R.id.use_palette_add_to_collection);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddPaletteToCollectionDialog);
        // Closed so that it does not stay open over the screen while the next rows are tapped.
        ShadowDialog.getLatestDialog().dismiss();

        tapSheetRow(activity, R.id.use_palette_more);
        MaterialDialog more = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The last row opens a dialog titled with the more-coming-soon string.
        assertEquals(activity.getString(R.string.more_coming_soon_md_title), more.getTitleView().getText().toString());
    }

    @Test
    public void aFavouritePaletteOpenedFromFavouritesIsRemovedThere() throws Exception {
        // Two mutable favourites, with one and two swatches, added in that order.
        List<Palette.Swatch> kept = new ArrayList<>(List.of(new Palette.Swatch(0xFF112233, 50)));
        List<Palette.Swatch> shown = new ArrayList<>(List.of(new Palette.Swatch(0xFF445566, 40),
                new Palette.Swatch(0xFF778899, 30)));
        PaletteUtils.addFavouritePalette(kept);
        PaletteUtils.addFavouritePalette(shown);

        // Position 0 opens the palette added last, as the two-colour count row shows, so
        // favourites are indexed newest first.
        PaletteActivity activity = PaletteScreenTest.open(new Intent().putExtra("from", 107).putExtra("position", 0));
        assertEquals("Extracted 2 colours", PaletteScreenTest.rowTexts(activity).get(2));
        assertEquals("Remove from favourite palettes", tapSheetRow(activity, R.id.use_palette_toggle_fav));
        // a second tap leaves the palette now at that position alone
        tapSheetRow(activity, R.id.use_palette_toggle_fav);
        List<List<Palette.Swatch>> left = PaletteUtils.loadFavouritePalettes(true);
        assertEquals(1, left.size());
        assertEquals(0xFF112233, left.get(0).get(0).getRgb());
    }

    @Test
    public void swatchSettingsAreStoredAndUpdateTheOpenList() throws Exception {
        PaletteActivity activity = openPhoto("settings");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // By default the population text is hidden but keeps its space (INVISIBLE), and the copy
        // button shows.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.population).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.copy).getVisibility());

        activity.findViewById(R.id.palette_settings).performClick();
        TestSupport.waitFor(() -> sheet(activity, "SwatchSettingsModalBottomSheet") != null);
        View settings = sheet(activity, "SwatchSettingsModalBottomSheet").getView();
        // Each switch click toggles one setting, and the open list is expected to update on its
        // own.
        settings.findViewById(R.id.show_population_switch).performClick();
        settings.findViewById(R.id.extra_options_switch).performClick();
        // Waits because the list rebinds after the clicks rather than during them; once copy is
        // GONE, population must be VISIBLE.
        TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.copy).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.population).getVisibility());

        // The population switch is stored under show_color_population in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_color_population", false));
        // A second screen opened afterwards reads both settings, showing population and hiding
        // copy from the start.
        PaletteActivity reopened = openPhoto("settings2");
        View row = ((RecyclerView) reopened.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.population).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.copy).getVisibility());
    }

    @Test
    public void savesAndSharesTheCapturedPaletteAsAnImage() throws Exception {
        PaletteActivity activity = openPhoto("image");
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // without storage permission the save waits for the answer to the request
        tapSheetRow(activity, R.id.use_palette_save_as_image);
        assertTrue(media.inserted.isEmpty());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(asked[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the application, then the activity is handed the result a
        // permission dialog would deliver; the save runs only after that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The save finishes off the main thread, so the test waits for the saved-to-gallery toast.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null
                && activity.getString(R.string.palette_saved_to_gallery).equals(TestSupport.toastText()));

        Uri saved = media.inserted.keySet().iterator().next();
        assertTrue(saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(media.inserted.get(saved).getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME)
                .matches("Palette_\\d+\\.jpg"));
        // the 40x30 photo scaled to the list's width, above every row but the blank last one
        Bitmap image = BitmapFactory.decodeFile(media.file(saved).getPath());
        int rowHeight = list.getChildAt(0).getHeight();
        // Multiplied before dividing so integer division keeps the height: a list 1000 pixels wide
        // gives 30 * 1000 / 40 = 750.
        int photoHeight = 30 * list.getWidth() / 40;
        assertEquals(list.getWidth(), image.getWidth());
        // Three colour rows plus the count row: with rows 100 pixels high, the image is 750 + 400
        // = 1150 pixels tall.
        assertEquals(photoHeight + 4 * rowHeight, image.getHeight());
        // Sampled at x = 10 in the middle of a row: row 0 is the red, and row 3, the count row,
        // shows the yellow that the list background also has.
        assertColour(0xFFD02828, image.getPixel(10, photoHeight + rowHeight / 2));
        assertColour(0xFFF8C028, image.getPixel(10, photoHeight + 3 * rowHeight + rowHeight / 2));
        // the brand mark over the photo's corner, as the user is not pro
        Bitmap mark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_on_sc_small);
        // The top-left pixels of the image must match the mark drawn there, within JPEG tolerance.
        assertColour(mark.getPixel(4, 4), image.getPixel(4, 4));
        // After the capture, the row on screen still shows its copy button, so the screen is left
        // as it was.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.copy).getVisibility());

        // a share asked for while a save still runs is left out, and the save goes on
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        // Reset so that the wait below only sees a toast from this second save.
        ShadowToast.reset();
        // A latch of one stops the next insert inside the provider until countDown below.
        media.hold = new CountDownLatch(1);
        tapSheetRow(activity, R.id.use_palette_save_as_image);
        tapSheetRow(activity, R.id.use_palette_share_as_image);
        media.hold.countDown();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.palette_saved_to_gallery), TestSupport.toastText());
        // No share activity was started: the share tapped during the held save was dropped, not
        // queued.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        tapSheetRow(activity, R.id.use_palette_share_as_image);
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing inserts its own item, so its Uri differs from the saved one, while its image has
        // the same height.
        assertFalse(saved.equals(shared));
        assertEquals(image.getHeight(), BitmapFactory.decodeFile(media.file(shared).getPath()).getHeight());
    }

    /** JPEG keeps colours only roughly. */
    private static void assertColour(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
        // differ by at most 12, so 0xD0 against 0xC9 differs by 7 and passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
            assertTrue(String.format("#%08X vs #%08X", expected, actual), diff <= 12);
        }
    }
}
