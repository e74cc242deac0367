/*
 * Opens UseColorBottomSheetDialog straight onto MainActivity's fragment manager and checks what
 * its rows show and do. It covers the colour in six formats, copy on tap, share on long press, the
 * shared include-hashtag setting, the tints-and-shades lock with its unlock dialog, and the
 * favourite and collection rows. Every test goes through openSheet, which runs the main looper so
 * the sheet's view exists before it is returned. Several sheets can be open at once under
 * different tags, which is how the hashtag setting is shown to stay in step between them.
 */
package app.palette.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.collections.AddColorToCollectionBottomSheet;
import app.palette.model.ColorItem;
import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.R;
import cyralin.palette.TestSupport;

/**
 * The use-colour sheet opened from MainActivity as the favourites adapter opens it, and the tints
 * and shades sheet it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class UseColorSheetTest {

    /**
     * Built in setUp after TestSupport.freshStart, so every test shows its sheets on a newly
     * set-up activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The tag is both the show tag and the lookup key, so tests give sheets that are open together
     * distinct tags; from and collectionId are passed on as they stand.
     */
    private View openSheet(String hex, int from, long collectionId, String tag) {
        UseColorBottomSheetDialog.newInstance(-1, hex, from, collectionId, false)
                .show(activity.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which holds the text of the latest copy tap.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private int lockRes(View root) {
        ImageView lock = root.findViewById(R.id.iv_generate_tints_n_shades_lock);
        // The shadow records the resource id the lock drawable was loaded from, so locked and
        // unlocked states are compared by resource.
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sheetShowsEveryFormatAndCopiesOrSharesARow() {
        // #0080FF: figures worked out by hand (one decimal, rounded away from zero)
        View sheet = openSheet("#0080FF", 102, -1L, "UseColorModalBottomSheet");
        assertEquals("0080FF", text(sheet, R.id.hex_color));
        assertEquals("0, 128, 255", text(sheet, R.id.rgb_color));
        // With R=0, G=128 and B=255, blue is the maximum, so hue = 60 × (4 − 128/255) ≈ 209.88,
        // shown as 209.9; saturation and value are both 100 because the minimum is 0 and the
        // maximum 255.
        assertEquals("209.9, 100, 100", text(sheet, R.id.hsv_color));
        // Lightness is (max + min) / 2 = 50, and saturation is (max − min) / (1 − |2L − 1|) = 1 /
        // 1, shown as 100.
        assertEquals("209.9, 100, 50", text(sheet, R.id.hsl_color));
        assertEquals("54.8, 18.8, -71", text(sheet, R.id.lab_color));
        assertEquals("100, 49.9, 0, 0", text(sheet, R.id.cmyk_color));
        // Opened in mode 102 with collection id -1, the remove-from-this-collection row stays
        // hidden; the last test opens it with a real collection.
        assertEquals(View.GONE, sheet.findViewById(R.id.use_color_remove_from_this_collection).getVisibility());
        // The activity's ad container is hidden while the sheet is up and comes back after the
        // dismissal below.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());

        // A tap on a format row copies that row's text and shows the color_copied toast.
        sheet.findViewById(R.id.rgb_color_ly).performClick();
        assertEquals("0, 128, 255", clip());
        assertEquals(activity.getString(R.string.color_copied), TestSupport.toastText());

        // A long press on a row starts an ACTION_SEND intent carrying that row's text instead.
        sheet.findViewById(R.id.lab_color_ly).performLongClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("54.8, 18.8, -71", share.getStringExtra(Intent.EXTRA_TEXT));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UseColorModalBottomSheet")).dismiss();
        // The looper runs so the dismissal takes effect before the ad container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void includeHashtagIsStoredAppliedToCopiesAndKeptInStepAcrossSheets() {
        View first = openSheet("#FF8000", 102, -1L, "first");
        View second = openSheet("#112233", 102, -1L, "second");
        // The hashtag switch starts checked, so a tap on the colour card copies the hex with its
        // leading '#'.
        assertTrue(((Checkable) first.findViewById(R.id.inc_hashtag_switch)).isChecked());
        first.findViewById(R.id.card_view_color).performClick();
        assertEquals("#FF8000", clip());

        // Toggling the row in the second sheet also unchecks the first sheet's switch and stores
        // false under "incHashtagWhCopy", so all sheets read one shared setting.
        second.findViewById(R.id.inc_hashtag_ly).performClick();
        assertFalse(((Checkable) second.findViewById(R.id.inc_hashtag_switch)).isChecked());
        assertFalse(((Checkable) first.findViewById(R.id.inc_hashtag_switch)).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("incHashtagWhCopy", true));

        // With the setting off, both the colour card and the copy-hex row copy the hex without
        // '#'.
        first.findViewById(R.id.card_view_color).performClick();
        assertEquals("FF8000", clip());
        first.findViewById(R.id.use_color_copy_hex).performClick();
        assertEquals("FF8000", clip());
        // A sheet opened after the change starts unchecked, as the stored preference says.
        assertFalse(((Checkable) openSheet("#445566", 102, -1L, "third").findViewById(R.id.inc_hashtag_switch)).isChecked());
    }

    @Test
    public void tintsAreLockedUntilProOrADayUnlockAndThenListTintsAndShades() {
        View sheet = openSheet("#FF8000", 102, -1L, "locked");
        // With neither pro nor a recent unlock, the row shows the locked icon; a tap opens the
        // unlock dialog and no tints sheet.
        assertEquals(R.drawable.ic_baseline_lock_24, lockRes(sheet));
        sheet.findViewById(R.id.generate_tints_n_shades).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog unlock = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.unlock_pro_feat_d_title), unlock.getTitleView().getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ColorTintsShadesBSD"));

        // an unlock older than a day has run out
        PaletteUtils.saveLongPref("unlocking_time_for_tints_n_shades_feat", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // Each unlock state is checked on a newly opened sheet under its own tag.
        assertEquals(R.drawable.ic_baseline_lock_24, lockRes(openSheet("#FF8000", 102, -1L, "expired")));
        PaletteUtils.saveBooleanPreference("pro_user_enabled", true);
        assertEquals(R.drawable.ic_baseline_lock_open_24, lockRes(openSheet("#FF8000", 102, -1L, "pro")));
        // The pro flag is cleared again so the last part depends only on the unlock time.
        PaletteUtils.saveBooleanPreference("pro_user_enabled", false);

        // An unlock time of now falls within the day, so the sheet shows the open lock and its row
        // opens ColorTintsShadesBSD.
        PaletteUtils.saveLongPref("unlocking_time_for_tints_n_shades_feat", System.currentTimeMillis());
        sheet = openSheet("#FF8000", 102, -1L, "unlocked");
        assertEquals(R.drawable.ic_baseline_lock_open_24, lockRes(sheet));
        sheet.findViewById(R.id.generate_tints_n_shades).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tints = activity.getSupportFragmentManager().findFragmentByTag("ColorTintsShadesBSD").getView();
        TextView base = tints.findViewById(R.id.base_color);
        assertEquals("#FF8000", base.getText().toString());
        // The base row shows the hex and is painted in that colour with full alpha.
        assertEquals(0xFFFF8000, ((ColorDrawable) base.getBackground()).getColor());
        LinearLayout tintRows = tints.findViewById(R.id.tints_list);
        LinearLayout shadeRows = tints.findViewById(R.id.shades_list);
        // The first tint and the first shade are each one tenth of the way to white and to black.
        assertEquals(9, tintRows.getChildCount());
        // a tenth towards white: 128 + 12.7, 0 + 25.5; a tenth towards black: 229.5, 115.2
        assertEquals("#FF8C19", ((TextView) tintRows.getChildAt(0)).getText().toString());
        // Fractions are dropped, not rounded: 140.7 becomes 0x8C (140), 25.5 becomes 0x19 (25),
        // 229.5 becomes 0xE5 (229) and 115.2 becomes 0x73 (115).
        assertEquals("#E57300", ((TextView) shadeRows.getChildAt(0)).getText().toString());
        // A tint row copies its own hex, with '#' because the setting is still on in this test.
        tintRows.getChildAt(0).performClick();
        assertEquals("#FF8C19", clip());
    }

    @Test
    public void favouriteRowTogglesAndCollectionRowsAddOrRemove() {
        // The favourite row stores the sheet's hex as a favourite colour.
        openSheet("#FF8000", 102, -1L, "fav").findViewById(R.id.use_color_toggle_fav).performClick();
        assertEquals("#FF8000", PaletteUtils.loadFavouriteColors(true).get(0).getHex());
        // A second sheet for the same hex finds it stored and labels the row unfav_color; its tap
        // removes the colour.
        View again = openSheet("#FF8000", 102, -1L, "unfav");
        assertEquals(activity.getString(R.string.unfav_color), text(again, R.id.use_color_toggle_fav));
        again.findViewById(R.id.use_color_toggle_fav).performClick();
        assertTrue(PaletteUtils.loadFavouriteColors(true).isEmpty());

        // The add-to-collection row shows AddColorToCollectionBottomSheet, found as the latest
        // dialog.
        openSheet("#FF8000", 102, -1L, "add").findViewById(R.id.use_color_add_to_collection).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddColorToCollectionBottomSheet);

        PaletteUtils.createColorCollection("Mine");
        long id = PaletteUtils.loadColorCollections(true).get(0).getId();
        PaletteUtils.addColorToCollection(new ColorItem(0, "#FF8000", "1"), id);
        // Opened in mode 103 with the id of a collection holding this hex, the sheet shows the
        // remove row, and its tap empties that collection.
        View inCollection = openSheet("#FF8000", 103, id, "remove");
        assertEquals(View.VISIBLE, inCollection.findViewById(R.id.use_color_remove_from_this_collection).getVisibility());
        inCollection.findViewById(R.id.use_color_remove_from_this_collection).performClick();
        assertTrue(PaletteUtils.findColorCollection(id).getColors().isEmpty());
    }
}
