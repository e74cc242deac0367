/*
 * Tests the palette screen when opened from a feed URL, a gallery file, a popular photo and a
 * failing URL. It checks the listed hex codes, the colour shares, the full-photo screen, the
 * toolbar actions and what each swatch row's buttons and clicks do. open and rowTexts are shared
 * with PaletteActionsTest: open builds the activity and drives the main looper until rows exist,
 * and rowTexts reads the hex_code text of each laid-out row. Each test starts from cleared statics
 * and a fresh feed server, which is stopped afterwards.
 */
package cyralin.palette.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.palette.ui.SwatchesAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.palette.model.PendingItem;
import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import cyralin.palette.photo.FullPhotoActivity;
import feed.FeedServer;

/**
 * The palette screen: a photo's colours listed, the full photo, the popular photo's
 * toolbar, and what each swatch row does.
 */
@RunWith(RobolectricTestRunner.class)
public class PaletteScreenTest {

    /**
     * Gives the gallery test a file to point a Uri at, and the folder is deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        feed = TestSupport.startFeed(new File("stubs/feed"));
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /** Opens the screen as the app does and waits until the swatch rows are laid out. */
    static PaletteActivity open(Intent intent) throws Exception {
        PaletteActivity activity = Robolectric.buildActivity(PaletteActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Both checks are needed: items can be in the adapter before any row view is laid out, and
        // rowTexts reads laid-out children.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return activity;
    }

    static List<String> rowTexts(PaletteActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        // Covers laid-out children only, in screen order, so rows scrolled out of view would be
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.hex_code)).getText().toString());
        }
        return texts;
    }

    private static String clipboard() {
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws if nothing has been copied, since the primary clip is then null.
        return cb.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listsTheColoursOfAnImageAndOpensTheFullPhoto() throws Exception {
        String url = feed.baseUrl() + "img/p1.png?x=list";
        PaletteActivity activity = open(new Intent().putExtra("from", 104).putExtra("url", url));

        // red, blue and yellow stripes, largest first, then the count row and the blank row
        assertEquals(List.of("#D02828", "#1870D0", "#F8C028", "Extracted 3 colours", ""),
                rowTexts(activity));
        // each colour's share of the photo (40x30: 14, 13 and 13 columns)
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Each share is the colour's columns over all 40 columns: 14 / 40 gives 35.0 per cent and
        // 13 / 40 gives 32.5.
        String[] shares = {"35.0", "32.5", "32.5"};
        for (int i = 0; i < 3; i++) {
            assertEquals(shares[i], ((TextView) list.getChildAt(i).findViewById(R.id.population)).getText().toString());
        }
        // The list background takes the yellow, the last colour listed.
        assertEquals(0xFFF8C028, ((ColorDrawable) list.getBackground()).getColor());

        activity.findViewById(R.id.photo).performClick();
        // The photo click starts the full-photo screen with the same URL; that screen is then
        // built from the intent and must load a drawable.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPhotoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(url, full.getStringExtra("url"));
        FullPhotoActivity fullPhoto = Robolectric.buildActivity(FullPhotoActivity.class, full).setup().get();
        ImageView photo = fullPhoto.findViewById(R.id.photo_view);
        TestSupport.waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void aUrlThatDoesNotLoadClosesTheScreen() throws Exception {
        Intent intent = new Intent().putExtra("from", 106)
                .putExtra("url", feed.baseUrl() + "img/missing.png?x=fail");
        // Built directly rather than through open, whose wait for rows would never be met.
        PaletteActivity activity = Robolectric.buildActivity(PaletteActivity.class, intent).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.invalid_image_url), TestSupport.toastText());
    }

    @Test
    public void aGalleryPhotoIsListedWithoutThePhotoActions() throws Exception {
        File image = temp.newFile("gallery.png");
        // The same image content is handed over as a file Uri in the uri extra instead of as a
        // URL.
        Files.copy(new File("stubs/feed/img/p2.png").toPath(), image.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        PaletteActivity activity = open(new Intent().putExtra("from", 102)
                .putExtra("uri", Uri.fromFile(image).toString()));

        List<String> rows = rowTexts(activity);
        assertEquals("Extracted 2 colours", rows.get(2));
        // The two colours are checked only for their form: a hash and six upper-case hex digits.
        assertTrue(rows.get(0).matches("#[0-9A-F]{6}") && rows.get(1).matches("#[0-9A-F]{6}"));
        // A gallery photo hides the favourite item in the options menu.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_favourite).isVisible());
    }

    @Test
    public void aPopularPhotoCarriesItsCreditAndItsHeartAddsAndRemovesIt() throws Exception {
        // from the start: the Popular tab lists the feed (and hands its photos to PaletteUtils)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment is the Popular tab's; child 1 is clicked once more than one row is
        // laid out.
        RecyclerView photos = main.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> photos.getChildCount() > 1);
        photos.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        // The palette screen is opened with the intent that the thumbnail click started, as the
        // app would open it.
        PaletteActivity activity = open(shadowOf(main).getNextStartedActivity());
        // For a popular photo, the first row starts with the credit and the timestamp, with blank
        // lines between them, before the hex code.
        assertTrue(rowTexts(activity).get(0).startsWith("Photo by Joel Park\n\n2024-03-02T08:40:00Z\n\n#"));

        // The heart toggles: one click stores the photo under its feed id, and a second click
        // removes it.
        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        List<PendingItem> stored = PaletteUtils.loadFavouriteImages(true);
        assertEquals(1, stored.size());
        assertEquals("fd01b2", stored.get(0).getId());
        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        assertTrue(PaletteUtils.loadFavouriteImages(true).isEmpty());

        Application app = RuntimeEnvironment.getApplication();
        // With write permission already granted, share goes straight to a chooser for a JPEG
        // stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void swatchRowsCopyShareFavouriteAndOpenTheColourSheet() throws Exception {
        PaletteActivity activity = open(new Intent().putExtra("from", 104)
                .putExtra("url", feed.baseUrl() + "img/p1.png?x=rows"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View red = list.getChildAt(0);
        View blue = list.getChildAt(1);

        // On the red row, copy puts its code on the clipboard with the hash, fav stores it, and
        // share sends the code as text.
        red.findViewById(R.id.copy).performClick();
        assertEquals("#D02828", clipboard());
        red.findViewById(R.id.fav).performClick();
        assertTrue(PaletteUtils.isColorFavourite("#D02828"));
        red.findViewById(R.id.share).performClick();
        assertEquals("#D02828", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // commit writes synchronously, so the long click below reads the new value and copies the
        // code without the hash.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("incHashtagWhCopy", false).commit();
        blue.performLongClick();
        assertEquals("1870D0", clipboard());

        // A plain row click opens the use-colour sheet.
        blue.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("UseColorModalBottomSheet") != null);

        // the colour options dialog: the holder's own row click, which no tap reaches while
        // RecyclerItemClicks takes the row's clicks
        View yellow = list.getChildAt(2);
        ((SwatchesAdapter.SwatchViewHolder) list.getChildViewHolder(yellow)).onClick(yellow);
        // The holder's dialog shows the yellow row's code; tapping fav in it stores the colour and
        // closes the dialog.
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("#F8C028", ((TextView) options.getCustomView().findViewById(R.id.hex_code)).getText().toString());
        options.getCustomView().findViewById(R.id.fav).performClick();
        assertTrue(PaletteUtils.isColorFavourite("#F8C028"));
        assertFalse(options.isShowing());
    }
}
