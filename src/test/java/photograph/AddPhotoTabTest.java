/*
 * Drives the add-photo tab of MainActivity under Robolectric. Each test clicks a button on the tab
 * view, idles the main looper so that posted work runs, and then checks the resulting dialog,
 * started intent or fragment. setUp resets state through TestSupport.freshStart, empties
 * FileProvider's root cache and builds the activity with an ActivityController, which the camera
 * test keeps so it can recreate the screen. Palette launches are checked through
 * assertOpensPalette, which reads the next intent the activity started and compares its target
 * class, its int extra "from" and one string extra.
 */
package photograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import cyralin.palette.palette.PaletteActivity;
import util.ProUpdateEvent;

/**
 * The Add photo tab (tab 1 of MainActivity): image URL dialog, gallery, camera, tints and upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoTabTest {

    /**
     * Kept past setUp so that a test can recreate the activity; recreate yields a new
     * MainActivity, so the activity field must then be reassigned from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The root view that TestSupport.showTab returns for tab 1; click finds buttons only under
     * this view.
     */
    private View tab;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // FileProvider keeps its roots from an earlier test's application
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is reached by reflection, and get(null) reads the
        // static value.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // tab views exist before showTab runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tab = TestSupport.showTab(activity, 1);
    }

    /**
     * Idling after the click lets anything the click posted to the main looper, such as showing a
     * dialog, committing a fragment or starting an activity, finish before the test asserts.
     */
    private void click(int id) {
        tab.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setClip(ClipData clip) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }

    /**
     * Each call removes one intent from the shadow's queue of started activities, and null means
     * nothing more was started.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails with a NullPointerException if nothing was started. "from" is read with a default of
     * 0, so a missing extra fails for any mode except 0. key is "url" or "uri" in these tests.
     */
    private void assertOpensPalette(int mode, String key, String value) {
        Intent palette = next();
        assertEquals(PaletteActivity.class.getName(), palette.getComponent().getClassName());
        assertEquals(mode, palette.getIntExtra("from", 0));
        assertEquals(value, palette.getStringExtra(key));
    }

    @Test
    public void pasteFromClipboardOpensTheImageUrlInThePalette() {
        // getCompoundDrawables returns left, top, right and bottom, so index 0 requires a left
        // icon; the spacer height is compared in pixels.
        Button open = tab.findViewById(R.id.btn_open_image_url);
        assertNotNull(open.getCompoundDrawables()[0]);
        assertEquals(50, tab.findViewById(R.id.empty_view_top).getLayoutParams().height);

        setClip(ClipData.newPlainText("url", "example.com/photo-a.jpg"));
        click(R.id.btn_open_image_url);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Nothing is typed into the field, so the text checked next must have come from the
        // clipboard.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("example.com/photo-a.jpg", dialog.getInputEditText().getText().toString());
        // Here the URL path is expected to send from=104, while the camera test expects 101 and
        // the gallery test 102.
        assertOpensPalette(104, "url", "http://example.com/photo-a.jpg");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pasteKeepsTypedUrlWhenTheClipIsNotText() {
        // A raw-URI clip carries a URI and no text, so the typed URL must reach the palette
        // unchanged, scheme included.
        setClip(ClipData.newRawUri("photo", Uri.parse("content://media/1")));
        click(R.id.btn_open_image_url);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("https://example.com/typed.jpg");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensPalette(104, "url", "https://example.com/typed.jpg");

        // assertOpensPalette has already taken the earlier launch, so after the negative action
        // next() returning null proves that nothing new was started.
        click(R.id.btn_open_image_url);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNull(next());
    }

    @Test
    public void galleryResultWithAnImageOpensThePalette() {
        Uri picked = Uri.parse("content://media/external/images/7");
        click(R.id.btn_choose_from_library);
        Intent chooser = next();
        // The picker is started through a chooser, so the actual ACTION_GET_CONTENT intent is the
        // chooser's EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result is delivered against the chooser, which is the intent that was actually
        // started; a cancelled pick must start nothing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());

        click(R.id.btn_choose_from_library);
        // next() here is the second chooser. An OK result whose data is the picked URI must open
        // the palette with from=102 and that URI as a string.
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensPalette(102, "uri", picked.toString());
    }

    @Test
    public void cameraAsksForPermissionsThenShootsIntoTheProviderUri() {
        // Without granted permissions the tap must request CAMERA first; the loop drains every
        // started intent and fails if any of them is an image capture.
        click(R.id.btn_take_photo);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent started = next(); started != null; started = next()) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
        }

        // Granting both permissions and registering a ResolveInfo for ACTION_IMAGE_CAPTURE gives
        // the capture intent an activity to resolve to; the package and class names are arbitrary.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.btn_take_photo);
        Intent capture = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from a FileProvider whose authority is the package name plus
        // ".provider", which is why setUp clears FileProvider's cache.
        assertEquals(activity.getPackageName() + ".provider", output.getAuthority());
        // the screen may be rebuilt from its saved state while the camera app is open
        activity = controller.recreate().get();
        // The result reaches the new instance with null data, so the photo URI can't come from the
        // result; the new activity must still open the palette with from=101 and the original URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensPalette(101, "uri", output.toString());
    }

    @Test
    public void tintsFollowTheLockAndUpgradeOpensTheSheet() {
        // Before the pro flag is saved, the tints button must show the unlock dialog and must not
        // add the ColorTintsShadesBSD sheet.
        click(R.id.btn_generate_tints_n_shades);
        MaterialDialog unlock = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.unlock_pro_feat_d_title), unlock.getTitleView().getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ColorTintsShadesBSD"));

        Button upgrade = tab.findViewById(R.id.btn_upgrade_to_pro);
        assertEquals(activity.getString(R.string.pro), upgrade.getText().toString());
        click(R.id.btn_upgrade_to_pro);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UpgradeToProBottomSheetDialog"));

        // The label is read right after the post, with no looper idle, so the ProUpdateEvent
        // subscriber is expected to update the button during the post call itself.
        PaletteUtils.saveBooleanPreference("pro_user_enabled", true);
        PaletteApplication.eventBus.post(new ProUpdateEvent());
        assertEquals(activity.getString(R.string.you_are_a_pro_user), upgrade.getText().toString());

        // As a pro user the same button now opens the sheet. Its base color starts at #000000, and
        // typing into base_color_input must update base_color with no idle in between.
        click(R.id.btn_generate_tints_n_shades);
        View tints = activity.getSupportFragmentManager().findFragmentByTag("ColorTintsShadesBSD").getView();
        assertEquals("#000000", ((TextView) tints.findViewById(R.id.base_color)).getText().toString());
        ((TextView) tints.findViewById(R.id.base_color_input)).setText("#336699");
        assertEquals("#336699", ((TextView) tints.findViewById(R.id.base_color)).getText().toString());
    }
}
