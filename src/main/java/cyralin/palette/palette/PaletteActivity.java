/*
 * Shows a photo or a stored palette, puts its color swatches into a list, and lets the user copy,
 * share, save, favourite or collect them. onCreate stores the "from" intent extra in the static
 * PaletteUtils.paletteSource, and that value picks the path. Photo sources load through Glide and
 * run Palette generation on the first bitmap delivered, while REQUEST_CODE_107 and
 * REQUEST_CODE_108 fill the list from stored palettes. The adapter, the hex-text builders, the
 * favourite logic and the image export all work on the one swatches list. Most actions arrive as
 * EventBus events, which are delivered only while the activity is registered between onStart and
 * onStop. Image export runs through SaveImageTask, and pendingAction lets a storage permission
 * grant resume the action that asked for it.
 */
package cyralin.palette.palette;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.palette.graphics.Palette;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import app.collections.AddPaletteToCollectionDialog;

import app.palette.ui.SwatchSettingsBottomSheetDialog;
import app.palette.ui.SwatchesAdapter;
import app.palette.ui.UseColorBottomSheetDialog;
import app.palette.ui.UsePaletteBottomSheetDialog;

import app.palette.util.AddToCollectionEvent;
import app.palette.util.AddToFavsEvent;
import app.palette.util.BeenProEvent2;
import app.palette.util.CopyAllHexCodesEvent;
import app.palette.util.FontNames;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.MoreOptionsEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;
import app.palette.util.RecyclerItemClicks;
import app.palette.util.SaveAsImageEvent;
import app.palette.util.SaveAsTextEvent;
import app.palette.util.ShareAllHexCodesEvent;
import app.palette.util.ShareAsImageEvent;
import app.palette.util.ShareAsTextEvent;
import app.palette.util.ShowBannerAdEvent;
import app.palette.util.ShowMessageEvent;
import app.palette.util.ShowRewardedAdEvent;
import app.palette.util.SwatchSettingsChangedEvent;
import app.palette.util.UpgradeToProEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.PaletteItem;
import cyralin.palette.photo.FullPhotoActivity;

import ui.BaseActivity;

import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements EasyPermissions.PermissionCallbacks so that permission results forwarded from
 * onRequestPermissionsResult come back through onPermissionsGranted and onPermissionsDenied.
 */
public class PaletteActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Set only for source REQUEST_CODE_103, from the "author", "authorPage" and "createdAt"
     * extras. These fields are public static, so other classes can read them and they outlive this
     * activity instance.
     */
    public static String photoAuthor;
    public static String photoAuthorPage;
    public static String photoCreatedAt;
    /**
     * These three codes are stored in pendingAction and switched on in onPermissionsGranted.
     * REQUEST_SHARE_PHOTO is also handed to UseColorBottomSheetDialog.newInstance.
     */
    private final int REQUEST_SHARE_PHOTO = 101;
    private final int REQUEST_SAVE_IMAGE = 102;
    private final int REQUEST_SHARE_IMAGE = 103;
    private PhotoView photoView;
    private CoordinatorLayout coordinatorLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private ImageView photoImage;
    private ImageView overflowMenuButton;
    private ImageView settingsButton;
    private TextView favouriteIndexText;
    private RecyclerView recyclerView;
    private SwatchesAdapter paletteAdapter;
    private SpinKitView loadingBar;
    private MaterialProgressBar progressBar;
    private FrameLayout contentContainer;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * This list is handed to SwatchesAdapter in onCreate, so additions show once
     * notifyDataSetChanged is called. For photo sources it ends with two extra copies of its last
     * swatch.
     */
    private List<Palette.Swatch> swatches = new ArrayList<>();
    private String photoId, photoUrl, photoUri;
    /**
     * photoLoaded stops Palette generation from running twice. liked picks the heart icon.
     * showOnlyMajorColors caps extraction and stored palettes at six colors.
     */
    private boolean photoLoaded = false, liked = false, showOnlyMajorColors = false;
    /**
     * Read by SaveImageTask.onPostExecute to choose between a "saved" toast and opening the share
     * chooser.
     */
    private boolean shareAfterSave = false;
    /**
     * Replaced in onCreate by the "colorsCountLatest" preference. It is the maximumColorCount
     * given to Palette when showOnlyMajorColors is false.
     */
    private int colorsCount = 32;
    private boolean showPopulation = false;
    /**
     * Cleared by onBitmapSaved and checked by onBackPressed to decide whether back closes the
     * activity.
     */
    private boolean showingShareView = false;
    /**
     * Built by SaveImageTask.onPreExecute, written out in doInBackground, and recycled through
     * onBitmapSaved once the task is done.
     */
    private Bitmap paletteBitmap;
    private MenuItem favouriteMenuItem;
    private MenuItem shareMenuItem;

    private PaletteUtils helper;
    /**
     * Records which storage-dependent action to resume when permission is granted. Each entry
     * point sets it before it checks the permission.
     */
    private int pendingAction = REQUEST_SHARE_PHOTO;
    private Animation showAnimation, hideAnimation, slideUpAnimation, slideDownAnimation;
    private SharedPreferences preferences;
    /**
     * Used for the stored-palette sources, which show no photo. It collapses the bar without
     * animation and sets the collapsed toolbar height on the bar's existing
     * CoordinatorLayout.LayoutParams object.
     */
    private void collapseAppBar() {
        appBarLayout.setExpanded(false, false);
        appBarLayout.setActivated(false);
        final float height = getResources().getDimension(R.dimen.toolbar_collapsed_height);
        final CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = (int) height;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with CalligraphyContextWrapper lets views inflated in this
        // activity pick up the library's configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * While the activity is registered, any plain String posted on the event bus is shown here as
     * a white toast.
     */
    @Subscribe
    public void onMessage(String message) {
        helper.showToastWithIcon(this, message, "#ffffff", false, false);
    }

    /**
     * Called from onPostExecute with the exported bitmap. A non-null bitmap has already been
     * written, so it is recycled. A null bitmap means nothing was built, and the user sees the
     * error toast.
     */
    private void onBitmapSaved(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            showingShareView = false;
        } else {
            helper.showToastWithIcon(this, getString(R.string.error_msg), "#ffffff", false, false);
        }

    }

    /**
     * pendingAction is set before the check so onPermissionsGranted can resume this save once
     * storage permission arrives.
     */
    private void saveAsImage() {
        pendingAction = REQUEST_SAVE_IMAGE;
        // Without storage permission the method ends here with nothing started, but pendingAction
        // still records the save.
        if (PaletteUtils.hasStoragePermission(this)) {
            startSaveImageTask(false);

        }
    }

    /**
     * On Android Q and later the text goes through the MediaStore Downloads collection, and on
     * older versions it is written as a file in the public Downloads directory. Both use the name
     * "Palette_<millis>.txt". The Uri returned is whatever the chosen save method returns, and
     * shareAsText relies on it.
     */
    private Uri saveAsText() {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final String fileName = "Palette_" + System.currentTimeMillis() + ".txt";
            uri = saveTextToMediaStore(fileName, buildHexCodesText());
        } else {
            final String fileName = "Palette_" + System.currentTimeMillis() + ".txt";
            uri = saveTextToDownloads(fileName, buildHexCodesText());
        }
        return uri;
    }


    /**
     * Copies the same text that saving and sharing use: one hex code per line, with the trailing
     * duplicate swatches left out.
     */
    private void copyHexCodes() {
        copyToClipboard(buildHexCodesText());
    }

    private void copyToClipboard(String colors) {
        // The text passes through stripHashtagIfNeeded here as well. For copyHexCodes it has
        // already been through that step once, in buildHexCodesText.
        colors = PaletteUtils.stripHashtagIfNeeded(colors);
        // The clipboard service is taken from the application context, not from this activity.
        ClipboardManager cb = (ClipboardManager) PaletteApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("color", colors);
        cb.setPrimaryClip(clip);

        helper.showToastWithIcon(this, getString(R.string.all_hex_codes_copied), "", false, true);


    }


    /**
     * Draws overlayBitmap over baseBitmap at the top-left, in a new bitmap the size of baseBitmap.
     * Both inputs are recycled, so callers must not touch them after this call.
     */
    private Bitmap combineBitmaps(Bitmap baseBitmap, Bitmap overlayBitmap) {
        // The result has the base bitmap's size and config. Any part of the overlay outside those
        // bounds is clipped, because both bitmaps are drawn from the origin.
        final Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
        final Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(baseBitmap, 0f, 0f, null);
        canvas.drawBitmap(overlayBitmap, 0f, 0f, null);
        baseBitmap.recycle();
        overlayBitmap.recycle();

        return finalBitmap;
    }

    private Bitmap stackBitmaps(Bitmap listBitmap, Bitmap photoBitmap, Bitmap brandBitmap) {

        // scale fits the photo to the list's width. For a 1080 px wide list and a 540 x
        // 360 photo, scale = 2: the photo is drawn at 1080 x 720, the list starts at y = 720, and the
        // result is 720 px taller than the list.
        float scale = ((float) listBitmap.getWidth()) / photoBitmap.getWidth();
        // The height is truncated to an int after adding the scaled photo height. For example, a
        // 1000 px list with a 333 x 250 photo at scale 1080 / 333 ≈ 3.243 gives (int) (1000 +
        // 810.8) = 1810.
        Bitmap result = Bitmap.createBitmap(listBitmap.getWidth(), (int) (listBitmap.getHeight() + photoBitmap.getHeight() * scale), listBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(listBitmap, 0f, photoBitmap.getHeight() * scale, null);
        // Filtering is off for the scale. The local now points at the scaled copy, and the
        // identity Matrix draws it at the origin, so it fills the band above the list.
        photoBitmap = Bitmap.createScaledBitmap(photoBitmap, (int) (photoBitmap.getWidth() * scale), (int) (photoBitmap.getHeight() * scale), false);
        canvas.drawBitmap(photoBitmap, new Matrix(), null);

        // the brand mark is only drawn for non-pro users
        if (!PaletteUtils.readBooleanPreference("pro_user_enabled", false)) {
            // The brand mark goes at the top-left corner, over the photo band.
            canvas.drawBitmap(brandBitmap, 0f, 0f, null);
        }
        // listBitmap and brandBitmap are recycled here and must not be used by the caller
        // afterwards. photoBitmap is not recycled.
        listBitmap.recycle();
        brandBitmap.recycle();

        return result;
    }


    /**
     * Works out an anchored adaptive banner size from the container width in dp. For example, an
     * unlaid-out container on a 1080 px wide screen at density 2.625 gives (int) (1080 / 2.625) =
     * 411 dp.
     */
    private AdSize createAdSize() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = widthPixels;
        }

        // The cast truncates the width, so the requested width never exceeds the available space.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds one "#RRGGBB" line per swatch. index stops advancing once it reaches size - 2, so
     * every swatch after that point is skipped. With 8 entries (6 extracted plus 2 copies), 6
     * lines come out. A single-entry list gives 1 line, because size - 2 is -1 and never matches.
     */
    private String buildHexCodesText() {
        StringBuilder stringBuilder = new StringBuilder();

        int size = swatches.size();
        int index = 0;

        for (Palette.Swatch swatch : swatches) {
            if (index == size - 2) continue;
            int color = swatch.getRgb();
            // Masking off the alpha byte keeps the format at six digits. For example, 0xFF1A2B3C
            // becomes 0x1A2B3C and prints as "#1A2B3C".
            color = color & 0x00FFFFFF;
            stringBuilder.append(String.format("#%06X", color));
            stringBuilder.append("\n");
            index++;
        }
        // The final text is passed through stripHashtagIfNeeded, so its leading "#" characters
        // depend on that helper.
        return PaletteUtils.stripHashtagIfNeeded(stringBuilder.toString());
    }

    /**
     * Reads the "show_color_population" preference, which is false when unset.
     */
    private boolean shouldShowPopulation() {
        return preferences.getBoolean("show_color_population", false);
    }

    /**
     * Reads the "extra_options" preference, which is true when unset. SaveImageTask uses this
     * value to restore the rows after a capture.
     */
    private boolean isExtraOptionsEnabled() {
        return preferences.getBoolean("extra_options", true);
    }

    /**
     * Both views are null-checked because adView stays null until loadBannerAd runs, and the event
     * can arrive before then. The ad is paused so a hidden banner does no work.
     */
    private void hideBannerAd() {

        if (adView != null) {
            adView.pause();
            adView.setVisibility(View.GONE);
        }
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Called through adContainer.post from onCreate, so the container has been laid out by then
     * and createAdSize can read its real width.
     */
    private void updateBannerAd() {
        if (!PaletteUtils.isProUser())
            loadBannerAd();
        else {
            if (adView != null)
                adView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        // A new AdView is created on every call, and removeAllViews drops any banner added by an
        // earlier call.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_main_footer));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        final AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null && contentContainer != null) {
                    // keep the content clear of the banner
                    contentContainer.setPadding(0, 0, 0, adSize.getHeightInPixels(PaletteActivity.this));
                }
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Orders by population, largest first, using the difference of the two counts. For populations
     * 500 and 120 the result is 120 - 500 = -380, so the 500 swatch sorts first.
     */
    private static int compareByPopulation(Palette.Swatch swatch1, Palette.Swatch swatch2) {
        return swatch2.getPopulation() - swatch1.getPopulation();
    }

    /**
     * Gives the same order as compareByPopulation. The REQUEST_CODE_108 branch uses this one.
     */
    private static int compareByPopulationDesc(Palette.Swatch swatch1, Palette.Swatch swatch2) {
        return swatch2.getPopulation() - swatch1.getPopulation();
    }

    private void finishLoading() {
    }

    /**
     * Hides only the AdView. The container keeps its visibility and the content keeps its padding.
     */
    private void refreshProStatus() {
        if (adView != null)
            adView.setVisibility(View.GONE);
    }

    /**
     * Click handler for the overflow button. It opens the use-palette sheet and then logs an
     * analytics event.
     */
    private void onOverflowMenuClick(View view) {
        showUsePaletteSheet();
        PaletteUtils.logCustomEvent(this, "show_use_color_palette_btm_sht_dlg",
                "PaletteActivity");
    }

    /**
     * Click handler for the settings button. It opens the swatch settings sheet and logs an event.
     */
    private void onSettingsClick(View view) {
        showSwatchSettings();
        PaletteUtils.logCustomEvent(this, "show_swatch_settings_btm_sht_dlg",
                "PaletteActivity");
    }

    /**
     * Positive button of the "more" dialog. It opens the rating flow, then closes the dialog.
     */
    private void onRateConfirmed(MaterialDialog dialog, DialogAction action) {
        PaletteUtils.rateApp(this);
        dialog.dismiss();
    }

    private static void onRateDismissed(MaterialDialog dialog, DialogAction action) {
        dialog.dismiss();
    }

    @Subscribe
    public void onBeenProHideAds(BeenProEvent2 event) {
        refreshProStatus();
    }

    private void startSaveImageTask(boolean shareAfterSave) {
        // A save still running is left to finish, as a task can be executed only once.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.PENDING) return;
        // The rows are captured without the extra options. onPostExecute or onCancelled restores
        // them from the preference, not from the showExtraOptions field.
        paletteAdapter.setShowExtraOptions(false);
        this.shareAfterSave = shareAfterSave;


        // The recycler view passed to execute is not read by doInBackground. onPreExecute captures
        // through the recyclerView field instead.
        final View content = getWindow().getDecorView().findViewById(R.id.recycler_view);
        // A new task is created only after onPostExecute or onStop has cleared the field.
        // Otherwise the task made at field initialisation, still PENDING, is used.
        if (saveTask == null) saveTask = new SaveImageTask();
        saveTask.execute(content);

    }

    /**
     * Shares the loaded photo itself as a JPEG. If saveShareImage gives no Uri, for example
     * because the drawable is of another type, no chooser opens.
     */
    private void sharePhoto() {
        Uri uri = saveShareImage(photoImage);
        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_photo)));
        }

    }

    /**
     * Copies the codes to the clipboard, with its toast, and then opens a text share.
     * buildHexCodesText runs once for each of these steps.
     */
    private void shareHexCodes() {
        copyHexCodes();
        PaletteUtils.shareText(this, buildHexCodesText());
    }

    @Subscribe
    public void onUsePaletteShareHexCodes(ShareAllHexCodesEvent event) {
        Log.d("PaletteActivity", "onUsePaletteShareHexCodes: ");
        shareHexCodes();
    }

    private void shareAsImage() {
        // Recorded before the permission check so that onPermissionsGranted can call
        // startSaveImageTask(true) later.
        pendingAction = REQUEST_SHARE_IMAGE;
        if (PaletteUtils.hasStoragePermission(this)) {
            startSaveImageTask(true);

        }
    }

    /**
     * Saves the hex codes as a text file, then shares that file. A null Uri from the save skips
     * the chooser.
     */
    private void shareAsText() {
        Uri fUri;
        fUri = saveAsText();
        if (fUri != null)
            shareTextFile(fUri);
    }

    private void shareTextFile(Uri uri) {
        if (uri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces all flags set so far. The read-grant flag is then added separately
            // in the Android N branch.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            // From Android N the Uri comes from FileProvider, and the receiving app needs the read
            // grant. Both branches set the same data and MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setDataAndType(uri, "text/plain");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else
                shareIntent.setDataAndType(uri, "text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_palette)));
        }

    }

    /**
     * Shares the image that SaveImageTask stored. A null Uri, meaning the save gave none, opens
     * nothing.
     */
    private void shareImageFile(Uri uri) {
        if (uri != null) {
            Intent shareIntent;
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_palette)));
        }
    }


    /**
     * Reverses hideBannerAd: it shows the container and the view, and resumes ad loading.
     */
    private void showBannerAd() {
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adView.resume();
        }
    }

    @Subscribe
    public void onShowBannerAd(ShowBannerAdEvent event) {
        showBannerAd();
    }

    @Subscribe
    public void onShowRewardedAd(ShowRewardedAdEvent event) {
        showRewardedAd();
    }


    private void showMoreDialog() {
        // The dialog's positive button rates the app and the negative button only dismisses. Both
        // typeface names are passed with their "fonts/" prefix removed.
        final MaterialDialog moreDialog = new MaterialDialog.Builder(this)
                .title(R.string.more_coming_soon_md_title)

                .customView(R.layout.mt_dlg_more, true)

                .iconRes(R.mipmap.ic_launcher)

                .cancelable(true)

                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))

                .positiveColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .positiveText(R.string.rate_md_btn_positive).onPositive((dialog, which) -> onRateConfirmed(dialog, which))


                .negativeText(R.string.rate_md_btn_negative).onNegative((dialog, which) -> onRateDismissed(dialog, which))

                .build();

        // The window animation is set on the built dialog's window before show, so it applies when
        // the dialog first appears.
        moreDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        moreDialog.show();
    }

    private void showSwatchSettings() {


        final SwatchSettingsBottomSheetDialog swatchSettingsModalBottomSheet = new SwatchSettingsBottomSheetDialog();
        // Shows the settings sheet under the tag "SwatchSettingsModalBottomSheet".
        // onSwatchSettingsUpdated handles any SwatchSettingsChangedEvent that arrives later.
        swatchSettingsModalBottomSheet.show(getSupportFragmentManager(), "SwatchSettingsModalBottomSheet");
    }

    private void showUseColorSheet(int colorInt, boolean useRgbFromSwatch) {


        // Passes a null second argument, REQUEST_SHARE_PHOTO, and -1L along with the color and
        // flag, exactly as given.
        final UseColorBottomSheetDialog useColorModalBottomSheet = UseColorBottomSheetDialog.newInstance(colorInt, null,
                REQUEST_SHARE_PHOTO, -1L, useRgbFromSwatch);
        useColorModalBottomSheet.show(getSupportFragmentManager(), "UseColorModalBottomSheet");
    }

    /**
     * A null swatch is passed on as color -1 with useRgbFromSwatch false.
     */
    private void showUseColorSheet(Palette.Swatch swatch) {
        int colorInt = -1;
        if (swatch != null) {
            colorInt = swatch.getRgb();
        }

        boolean useRgbFromSwatch = swatch != null;
        showUseColorSheet(colorInt, useRgbFromSwatch);
    }

    private void showUsePaletteSheet() {

        // The first row removes the palette in mode 107 or when the current palette is already
        // a favourite.
        final boolean favourite = PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_107 || isFavourite;
        final UsePaletteBottomSheetDialog usePaletteBottomSheetDialog = UsePaletteBottomSheetDialog.newInstance(
                favourite
        );
        usePaletteBottomSheetDialog.show(getSupportFragmentManager(), "UsePaletteModalBottomSheet");
    }


    /**
     * Writes the photo as a quality-100 JPEG named "share_photo_<millis>.jpg" in the public
     * Downloads directory. It also inserts the same bitmap into MediaStore and returns the Uri
     * from that insert, not from the file.
     */
    public Uri saveShareImage(ImageView imageView) {
        Uri uri = null;

        // Returns null when the photo's drawable is not a GlideBitmapDrawable or when writing fails.
        if (imageView.getDrawable() instanceof GlideBitmapDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable) imageView.getDrawable()).getBitmap();

            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_photo_" + System.currentTimeMillis() + ".jpg");
                // Creates the Downloads directory if it does not exist, so the FileOutputStream
                // can open the file.
                file.getParentFile().mkdirs();

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();

                String saved = MediaStore.Images.Media.insertImage(getContentResolver(),
                        bitmap, getString(R.string.saved_photo_title), null);
                // insertImage returns the new item's URI as a string, or null if the insert fails.
                // null carries through as a null Uri.
                uri = saved != null ? Uri.parse(saved) : null;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        return uri;
    }

    /**
     * Stores the bitmap as a quality-100 JPEG under the Pictures relative path, with the given
     * display name.
     */
    private Uri saveImageToMediaStore(Bitmap bitmap, String fileName) {
        Uri uri = null;
        try {

            final String directory = Environment.DIRECTORY_PICTURES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, directory);
            // IS_PENDING 1 keeps the new item hidden from other apps while the bytes are written.
            // The update that follows sets it back to 0 to publish the item.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver contentResolver = PaletteApplication.getAppContext().getContentResolver();
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream fos = contentResolver.openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(uri, values, null, null);

        } catch (IOException e) {
            e.printStackTrace();

        }
        return uri;
    }


    /**
     * The view argument is not read. Stored-palette sources have no photo, so they get the brand
     * mark drawn over the list. Photo sources get the photo stacked above the list, with the brand
     * mark on the photo for non-pro users.
     */
    public Bitmap buildShareBitmap(View view) {


        final Bitmap listBitmap = captureRecyclerView(recyclerView);
        // Drawing cache is switched on for the photo view during the build and switched off
        // afterwards.
        photoImage.setDrawingCacheEnabled(true);
        Bitmap finalBitmap;
        if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_107
                || PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_108) {
            finalBitmap = combineBitmaps(listBitmap,
                    BitmapFactory.decodeResource(getResources(), R.drawable.brand_on_sc_small));
        } else {
            finalBitmap = stackBitmaps(listBitmap, ((GlideBitmapDrawable) (photoImage.getDrawable())).getBitmap(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.brand_on_sc_small));
        }
        photoImage.setDrawingCacheEnabled(false);

        return finalBitmap;
    }

    /**
     * Renders every row except the last, using fresh view holders bound outside the screen, so
     * rows scrolled out of view are included too. Each row is measured at the recycler's width
     * with unbounded height. For example, 8 items of 120 px give 7 rows and a 7 x 120 = 840 px
     * bitmap. A null adapter returns null.
     */
    public Bitmap captureRecyclerView(RecyclerView recyclerView) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        Bitmap bigBitmap = null;
        if (adapter != null) {
            int size = adapter.getItemCount();
            int height = 0;
            Paint paint = new Paint();
            int iHeight = 0;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            // sizeOf is not overridden, so the cap counts entries, not kilobytes. A 256 MB heap
            // gives 262144 / 8 = 32768 entries.
            LruCache<String, Bitmap> bitmapCache = new LruCache<>(cacheSize);
            // The loop stops at size - 1, which leaves the final adapter row out of the image.
            for (int i = 0; i < size - 1; i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();
                Bitmap drawingCache = holder.itemView.getDrawingCache();
                if (drawingCache != null) {
                    bitmapCache.put(String.valueOf(i), drawingCache);
                }
                height += holder.itemView.getMeasuredHeight();
            }
            // The canvas is filled white first, so any gap between row bitmaps shows white.
            bigBitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas bigCanvas = new Canvas(bigBitmap);
            bigCanvas.drawColor(Color.WHITE);
            for (int i = 0; i < size - 1; i++) {
                Bitmap bitmap = bitmapCache.get(String.valueOf(i));
                bigCanvas.drawBitmap(bitmap, 0f, iHeight, paint);
                // Rows are stacked top to bottom in adapter order. iHeight advances by each row's
                // bitmap height.
                iHeight += bitmap.getHeight();
                // Each row's drawing cache is recycled once it has been copied onto the large
                // bitmap.
                bitmap.recycle();
            }

        }


        return bigBitmap;
    }

    @Subscribe
    public void onUpgradeToProNow(UpgradeToProEvent event) {
        // Starts the pro purchase flow when an UpgradeToProEvent arrives.
        purchaseProUpgrade();
    }

    @Subscribe
    public void onProEvent(ProEvent proEvent) {
        // Opens the upgrade sheet for a ProEvent.
        showUpgradeSheet();
    }

    @Subscribe
    public void onHideBannerAd(HideBannerAdEvent event) {
        hideBannerAd();
    }

    @Subscribe
    public void onUsePaletteAddToFavs(AddToFavsEvent event) {
        Log.d("PaletteActivity", "onUsePaletteAddToFavs: add color palette to favs");
        // Adds the palette to the favourites or removes it, following the rules in
        // toggleFavouritePalette.
        toggleFavouritePalette();
    }

    @Subscribe
    public void onUsePaletteCopyHexCodes(CopyAllHexCodesEvent event) {
        Log.d("PaletteActivity", "onUsePaletteCopyHexCodes: ");
        copyHexCodes();
    }

    @Subscribe
    public void onUsePaletteSaveAsText(SaveAsTextEvent event) {
        Log.d("PaletteActivity", "onUsePaletteSaveAsText: ");
        // The Uri returned by saveAsText is not used here. The save methods show their own toast
        // on success.
        saveAsText();
    }

    @Subscribe
    public void onUsePaletteSaveAsImage(SaveAsImageEvent event) {
        Log.d("PaletteActivity", "onUsePaletteSaveAsImage: ");
        saveAsImage();
    }

    @Subscribe
    public void onUsePaletteShareAsText(ShareAsTextEvent event) {
        Log.d("PaletteActivity", "onUsePaletteShareAsText: ");
        shareAsText();
    }

    @Subscribe
    public void onUsePaletteShareAsImage(ShareAsImageEvent event) {
        Log.d("PaletteActivity", "onUsePaletteShareAsImage: ");
        shareAsImage();
    }

    @Subscribe
    public void onUsePaletteMore(MoreOptionsEvent event) {
        Log.d("PaletteActivity", "onUsePaletteMore: ");
        showMoreDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette);

        // Increments the application-wide open counter first, then persists the new value.
        PaletteUtils.savePaletteOpenedCount(++PaletteApplication.paletteOpenedCount);

        helper = new PaletteUtils(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These settings are read before the adapter is built, because the adapter takes
        // showPopulation and showExtraOptions in its constructor.
        showOnlyMajorColors = preferences.getBoolean("showOnlyMajorColors", false);
        colorsCount = preferences.getInt("colorsCountLatest", 32);
        showExtraOptions = isExtraOptionsEnabled();
        showPopulation = shouldShowPopulation();


        try {
            // getExtras() returns null when the intent carries no extras. The NullPointerException
            // then lands in the outer catch, which shows the toast and finishes.
            PaletteUtils.paletteSource = getIntent().getExtras().getInt("from");
            try {
                PaletteUtils.logCustomEvent(PaletteActivity.this, "photoFrom_"
                        + PaletteUtils.paletteSource, "PaletteActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            helper.showToastWithIcon(this, getString(R.string.could_not_get_photo), "#ffffff", false, false);
            finish();
        }
        coordinatorLayout = findViewById(R.id.container);
        appBarLayout = findViewById(R.id.app_bar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        loadingBar = (SpinKitView) findViewById(R.id.photo_loading_bar);
        contentContainer = (FrameLayout) findViewById(R.id.content_palette);

        photoImage = (ImageView) findViewById(R.id.photo);
        favouriteIndexText = (TextView) findViewById(R.id.favourite_palette_index);
        overflowMenuButton = findViewById(R.id.overflow_menu);
        settingsButton = findViewById(R.id.palette_settings);
        photoView = findViewById(R.id.photo_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = (MaterialProgressBar) findViewById(R.id.palette_loading_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Posting defers the banner setup until after layout, so the container's width is known.
        adContainer.post(() -> {
            updateBannerAd();
        });

        // REQUEST_CODE_107 and REQUEST_CODE_108 show no photo, so both collapse the app bar and
        // move the background color from the toolbar to the bar.
        if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_107) {
            collapseAppBar();
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            appBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_108) {
            collapseAppBar();
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            appBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // The adapter holds the same swatches list. Later additions become visible once
        // notifyDataSetChanged is called.
        paletteAdapter = new SwatchesAdapter(this, swatches, showPopulation, showExtraOptions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that data changes do not change its own size. Only
        // notifyDataSetChanged is used to refresh it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        recyclerView.setAdapter(paletteAdapter);

        RecyclerItemClicks.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            Log.d("PaletteActivity", "onItemClicked: pos > " + position);

            // The position indexes swatches directly. For photo sources the two trailing copies
            // are rows too, so tapping either one opens the last extracted swatch.
            showUseColorSheet(swatches.get(position));

        });

        // Photo sources take this branch. Stored-palette sources fall through to the
        // REQUEST_CODE_107 and REQUEST_CODE_108 branches below.
        if (getIntent().getExtras() != null && PaletteUtils.paletteSource != PaletteUtils.REQUEST_CODE_107
                && getIntent().getExtras() != null && PaletteUtils.paletteSource != PaletteUtils.REQUEST_CODE_108) {
            photoId = getIntent().getExtras().getString("id");
            if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_103) {
                liked = PaletteUtils.isImageFavourite(photoId);
                final String url = getIntent().getExtras().getString("url");

                final Resources res = getResources();
                final DisplayMetrics metrics = res.getDisplayMetrics();
                final int widthPixels = metrics.widthPixels;
                // The exact "&w=1080&" segment is replaced with the width that
                // PaletteUtils.getImageWidth gives for the screen. String.replace leaves any URL
                // without that segment unchanged.
                photoUrl = url.replace("&w=1080&", "&w=" + PaletteUtils.getImageWidth(widthPixels) + "&");

            }
            if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_104) {
                photoUrl = getIntent().getExtras().getString("url");
            }
            if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_106) {
                photoUrl = getIntent().getExtras().getString("url");
            }
            // photoUri is used only when photoUrl is null or empty.
            photoUri = getIntent().getExtras().getString("uri");

            if (photoUrl != null && !photoUrl.isEmpty()) {


                if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_103) {

                    photoAuthor = getIntent().getExtras().getString("author");
                    photoAuthorPage = getIntent().getExtras().getString("authorPage");
                    photoCreatedAt = getIntent().getExtras().getString("createdAt");
                }
                Glide.with(PaletteActivity.this).load(photoUrl)
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {


                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Only REQUEST_CODE_104 and REQUEST_CODE_106 treat a failed load
                                // as fatal. Returning false lets Glide continue with its default
                                // failure handling.
                                if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_104
                                        || PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_106) {
                                    helper.showToastWithIcon(PaletteActivity.this, getString(R.string.invalid_image_url), "#ffffff", false, false);
                                    finish();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                loadingBar.setVisibility(View.GONE);
                                // Returning false means the target below still receives the
                                // resource and runs the extraction.
                                return false;
                            }

                        })
                        .into(new GlideDrawableImageViewTarget(photoImage) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                // Only the first delivered resource is analysed. A later call
                                // would otherwise append a second set of swatches to the shared
                                // list.
                                if (photoLoaded) return;
                                photoLoaded = true;
                                // The bitmap comes from the GlideBitmapDrawable. An already
                                // recycled bitmap skips extraction.
                                Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    // generate runs asynchronously, and Palette delivers its
                                    // result on the main thread. REQUEST_CODE_104 and
                                    // REQUEST_CODE_106 share this code path with REQUEST_CODE_103.
                                    Palette.from(bitmap).maximumColorCount(showOnlyMajorColors ? 6 : colorsCount).generate((final Palette palette) -> {
                                        progressBar.setVisibility(View.GONE);
                                        if (palette != null) {
                                            for (Palette.Swatch swatch : palette.getSwatches()) {
                                                swatches.add(swatch);
                                            }
                                        }
                                        // swatch2.getPopulation() - swatch1.getPopulation() puts larger populations first,
                                        // so the last element has the smallest and supplies
                                        // the recycler background below.
                                        Collections.sort(swatches, (swatch1, swatch2) -> swatch2.getPopulation() - swatch1.getPopulation());

                                        // The list then ends with two extra copies of its last
                                        // swatch. buildHexCodesText stops before them, and
                                        // captureRecyclerView leaves out the final row, so both
                                        // depend on this tail. With no swatches (no palette came
                                        // back) there is nothing to list.
                                        if (swatches.isEmpty()) return;
                                        final Palette.Swatch swatch = swatches.get(swatches.size() - 1);
                                        swatches.add(swatch);
                                        swatches.add(swatch);
                                        paletteAdapter.notifyDataSetChanged();
                                        // The background takes the last entry, one of the copies
                                        // of the smallest-population swatch, so any space below
                                        // the rows continues that color.
                                        setRecyclerBackground(swatches.get(swatches.size() - 1).getRgb());
                                        // Runs after the list is complete, copies included,
                                        // because favourite lookup compares the whole list.
                                        loadFavouriteState();
                                        finishLoading();
                                    });
                                }
                            }
                        });
            } else if (photoUri != null) {
                // The local-Uri path differs from the URL path in three ways: a load failure is
                // not treated as fatal, a non-bitmap drawable ends the activity, and the tail is
                // added only when a palette came back.
                Glide.with(PaletteActivity.this).load(photoUri)
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {


                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                loadingBar.setVisibility(View.GONE);
                                return false;
                            }

                        })
                        .into(new GlideDrawableImageViewTarget(photoImage) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                if (photoLoaded) return;
                                photoLoaded = true;
                                Bitmap bitmap = null;
                                try {
                                    bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                    helper.showToastWithIcon(PaletteActivity.this, getString(R.string.unexpected_error), "#ffffff", false, false);
                                    finish();
                                }

                                if (bitmap != null && !bitmap.isRecycled()) {
                                    Palette.from(bitmap).maximumColorCount(showOnlyMajorColors ? 6 : colorsCount).generate((final Palette palette) -> {
                                        progressBar.setVisibility(View.GONE);
                                        if (palette != null) {
                                            for (Palette.Swatch swatch : palette.getSwatches()) {
                                                swatches.add(swatch);
                                            }
                                            Collections.sort(swatches, (swatch1, swatch2) -> swatch2.getPopulation() - swatch1.getPopulation());

                                            final Palette.Swatch swatch = swatches.get(swatches.size() - 1);
                                            swatches.add(swatch);
                                            swatches.add(swatch);
                                            paletteAdapter.notifyDataSetChanged();
                                            setRecyclerBackground(swatches.get(swatches.size() - 1).getRgb());
                                            loadFavouriteState();
                                            finishLoading();
                                        }
                                    });
                                }
                            }
                        });
            }

        } else if (getIntent().getExtras() != null && PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_107) {
            // favouritePosition is the palette's index in the stored favourites. The index text
            // shows it 1-based, so position 0 reads as 1.
            favouritePosition = getIntent().getExtras().getInt("position");

            loadingBar.setVisibility(View.GONE);
            photoImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            favouriteIndexText.setVisibility(View.VISIBLE);
            favouriteIndexText.setText(getString(R.string.favourite_palette_index, favouritePosition + 1));
            // With showOnlyMajorColors, the first six stored colors are kept, e.g. 10 saved gives
            // the first 6. Sorting happens after the cut, so these are not necessarily the six
            // largest by population (getPopulation()).
            swatches.addAll(PaletteUtils.loadFavouritePalettes(true).get(favouritePosition)
                    .subList(0, showOnlyMajorColors ? Math.min(6,
                            PaletteUtils.loadFavouritePalettes(true).get(favouritePosition).size()) :
                            PaletteUtils.loadFavouritePalettes(true).get(favouritePosition).size()));
            // Stored palettes get no trailing copies, so buildHexCodesText and captureRecyclerView
            // leave out real entries for this source.
            Collections.sort(swatches, (swatch1, swatch2) -> compareByPopulation(swatch1, swatch2));
            paletteAdapter.notifyDataSetChanged();
            // The background takes the smallest-population swatch, which is last after the sort.
            setRecyclerBackground(swatches.get(swatches.size() - 1).getRgb());
            finishLoading();
        } else if (getIntent().getExtras() != null && PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_108) {
            favouritePosition = getIntent().getExtras().getInt("position");
            // The id defaults to -1L when the extra is absent. finish() then closes the activity,
            // but the rest of this branch still executes.
            long paletteItemId = getIntent().getLongExtra("palette_collection_id", -1L);
            if (paletteItemId == -1L) {
                finish();
            }
            loadingBar.setVisibility(View.GONE);
            photoImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            favouriteIndexText.setVisibility(View.VISIBLE);
            favouriteIndexText.setText(getString(R.string.favourite_palette_index, favouritePosition + 1));
            // The same stored palette is looked up three times. showOnlyMajorColors cuts it to at
            // most six entries before sorting, as in the favourites branch.
            swatches.addAll((PaletteUtils.getPaletteItemColors(true, favouritePosition, paletteItemId)).
                    subList(0, showOnlyMajorColors ? Math.min(6,
                            PaletteUtils.getPaletteItemColors(true, favouritePosition, paletteItemId).size()) :
                            PaletteUtils.getPaletteItemColors(true, favouritePosition, paletteItemId).size()));
            Collections.sort(swatches, (swatch1, swatch2) -> compareByPopulationDesc(swatch1, swatch2));
            paletteAdapter.notifyDataSetChanged();
            setRecyclerBackground(swatches.get(swatches.size() - 1).getRgb());
            finishLoading();
        }
        overflowMenuButton.setOnClickListener(view -> onOverflowMenuClick(view));
        settingsButton.setOnClickListener(view -> onSettingsClick(view));

        // The interstitial is shown only when the ads manager holds one, interstitials are enabled
        // and the user is not pro.
        if (PaletteApplication.getInstance().getAdsManager().getInterstitialAd() != null) {
            if (PaletteApplication.getInstance().isInterstitialEnabled() &&
                    !PaletteUtils.readBooleanPreference("pro_user_enabled", false)) {
                PaletteApplication.getInstance().getAdsManager().getInterstitialAd().show(this);
            }
        }
        // The four animations are loaded and two get empty listeners. None of them is started
        // here.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_show_screenshot);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_hide_screenshot);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_normal);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_normal);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * isFavourite follows whether the current list is stored as a favourite palette.
     * favouritePosition is its index there, or -1 when unknown.
     */
    private boolean isFavourite = false;
    private int favouritePosition = -1;

    /**
     * In mode 107 the palette was opened from the favourites list, so this only removes, once, at
     * the position passed in the intent.
     */
    private void toggleFavouritePalette() {
        if (PaletteUtils.paletteSource != PaletteUtils.REQUEST_CODE_107) {
            if (!isFavourite) {
                // Stores the list as it stands. For photo sources that includes the two trailing
                // copies, which matches the list that loadFavouriteState compares against.
                PaletteUtils.addFavouritePalette(swatches);
                isFavourite = true;
                helper.showToastResource(this, R.string.added_to_favourite_palettes);
            } else {
                // remove from favourites
                if (favouritePosition == -1) {
                    // position unknown, fall back to the first one
                    favouritePosition = 0;
                }
                isFavourite = false;
                PaletteUtils.removeFavouritePalette(favouritePosition);
                helper.showToastResource(this, R.string.removed_from_favourite_palettes);
            }
        } else if (favouritePosition != -1) {
            // opened from the favourites: removed once, after which the position names another
            // palette
            isFavourite = false;
            PaletteUtils.removeFavouritePalette(favouritePosition);
            favouritePosition = -1;
            helper.showToastResource(this, R.string.removed_from_favourite_palettes);
        }

    }

    /**
     * The stored favourite state is read again instead of trusting liked. invalidateOptionsMenu
     * makes onCreateOptionsMenu run again, and updateFavouriteIcon then shows the new heart.
     */
    private void toggleLikedPhoto() {
        boolean isLiked = PaletteUtils.isImageFavourite(photoId);
        if (!isLiked) {
            PaletteUtils.restoreFavouriteImage(photoId);
            liked = true;
            invalidateOptionsMenu();
        } else {
            PaletteUtils.removeFavouriteImage(photoId);
            liked = false;
            invalidateOptionsMenu();
        }
    }

    private void loadFavouriteState() {
        // For photo sources this runs after extraction finishes. favouritePosition is looked up
        // only when the palette is already stored.
        isFavourite = PaletteUtils.isPaletteFavourite(swatches);
        if (isFavourite)
            favouritePosition = helper.indexOfPalette(swatches);

    }

    private void updateFavouriteIcon() {
        // Shows a filled heart when liked is true and an outline heart otherwise, white at 18 dp.
        favouriteMenuItem.setIcon(new IconicsDrawable(this, liked ? CommunityMaterial.Icon.cmd_heart : CommunityMaterial.Icon.cmd_heart_outline)
                .color(Color.WHITE)
                .sizeDp(18));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_palette, menu);
        favouriteMenuItem = menu.findItem(R.id.action_favourite);
        shareMenuItem = menu.findItem(R.id.action_share);
        // Only REQUEST_CODE_103 shows the favourite and share items. Every other source hides
        // both.
        if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_103)
            updateFavouriteIcon();
        else {
            favouriteMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void setRecyclerBackground(int color) {
        recyclerView.setBackgroundColor(color);
    }

    @Override
    public void onBackPressed() {
        // While showingShareView is set, back shows the banner again and clears the flag instead
        // of leaving the activity.
        if (!showingShareView) {
            super.onBackPressed();
            // The exit transition is overridden after super.onBackPressed starts finishing the
            // activity.
            overridePendingTransition(R.anim.fade_in_slide_in_left, R.anim.slide_out_right);
        } else {
            adView.setVisibility(View.VISIBLE);
            showingShareView = !showingShareView;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favourite) {
            PaletteUtils.logCustomEvent(PaletteActivity.this, "action_menu_toggle_fav",
                    "PaletteActivity");
            toggleLikedPhoto();
        } else if (item.getItemId() == R.id.action_share) {
            PaletteUtils.logCustomEvent(PaletteActivity.this, "action_menu_share",
                    "PaletteActivity");
            // Recorded so onPermissionsGranted can run sharePhoto after storage permission is granted.
            pendingAction = REQUEST_SHARE_PHOTO;
            if (PaletteUtils.hasStoragePermission(this)) {
                sharePhoto();

            }
        }
        // Returns true for every item, so no menu item is passed on to the superclass handler.
        return true;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // EasyPermissions' requestCode is not consulted. The action recorded last in pendingAction
        // decides what resumes.
        switch (pendingAction) {
            case REQUEST_SHARE_PHOTO:
                sharePhoto();
                break;
            case REQUEST_SAVE_IMAGE:
                startSaveImageTask(false);
                break;
            case REQUEST_SHARE_IMAGE:
                startSaveImageTask(true);
                break;
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Opens FullPhotoActivity with both the "url" and "uri" extras, either of which may be null.
     * It logs and does nothing when both are null.
     */
    public void openFullPhoto(View view) {
        if (photoUrl == null && photoUri == null)
            Log.d("PaletteActivity", "openFullPhoto: url and uri are null");
        else startActivity(new Intent(this, FullPhotoActivity.class)
                .putExtra("url", photoUrl)
                .putExtra("uri", photoUri));

    }

    public Uri saveImageToGallery(Bitmap bitmap, String fileName) {
        // The directory under the external storage root is named by R.string.saved_directory_name
        // and is created if missing.
        final String root = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.saved_directory_name);
        File myDir = new File(root);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        final String description = "image";
        // MediaStore.Images.Media.insertImage stores the bitmap with fileName as its title and
        // "image" as its description. Its string result is parsed into a Uri, or null when the
        // insert fails.
        String url = MediaStore.Images.Media.insertImage(getContentResolver()
                , bitmap,
                fileName, description);

        return url != null ? Uri.parse(url) : null;
    }

    @Subscribe
    public void showMessage(ShowMessageEvent event) {
        // Unlike onMessage, this toast takes its text, color and success flag from the event.
        helper.showToastWithIcon(this, event.getMessage(), event.getColor(), true, event.isSuccess());
    }

    /**
     * Writes the text to a file in the public Downloads directory and returns a Uri for sharing.
     * Any IOException returns null and shows no toast.
     */
    public Uri saveTextToDownloads(String title, String text) {
        Uri uri = null;
        try {

            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "";


            File myDir = new File(root);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            File file = new File(myDir, title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N a content Uri comes from the FileProvider authority
                // "<package>.provider". Older versions get a file Uri.
                uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            // The Uri is built before the file exists. It only has to point at the path that is
            // written here.
            FileWriter writer = new FileWriter(file);
            writer.append(text);
            writer.flush();
            writer.close();

            helper.showToastWithIcon(this, getString(R.string.palette_saved_as_text), "", false, true);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return uri;
    }

    /**
     * Adds a text/plain row to the MediaStore Downloads collection and writes the bytes through
     * the resolver. Exceptions are printed, and the Uri from the insert, possibly null, is
     * returned.
     */
    private Uri saveTextToMediaStore(String title, String text) {
        Uri uri = null;
        try {
            final String directory = Environment.DIRECTORY_DOWNLOADS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, title);
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            values.put(MediaStore.Downloads.RELATIVE_PATH, directory);
            ContentResolver contentResolver = PaletteApplication.getAppContext().getContentResolver();
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream fos = null;
                try {
                    fos = contentResolver.openOutputStream(uri);
                    // text.getBytes() uses the platform default charset. Hex codes are plain
                    // ASCII, so any common default gives the same bytes.
                    fos.write(text.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
            values.clear();
            // The update is called with the values just cleared. It is still inside the outer try,
            // so a failure here skips the toast.
            contentResolver.update(uri, values, null, null);
            helper.showToastWithIcon(this, getString(R.string.palette_saved_as_text), "", false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }


    /**
     * Each run follows the AsyncTask order: onPreExecute builds the share bitmap on the UI thread,
     * doInBackground writes it, and onPostExecute restores the rows, recycles the bitmap, and then
     * toasts or shares. onCancelled replaces onPostExecute when onStop cancels the task.
     */
    private class SaveImageTask extends AsyncTask<View, Void, Bitmap> {
        boolean sharePending = false;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         * onPostExecute passes it to shareImageFile.
         */
        Uri savedUri;

        @Override
        protected Bitmap doInBackground(View... params) {
            // The returned bitmap is the one onPreExecute kept in paletteBitmap, which
            // onBitmapSaved later recycles.
            if (paletteBitmap != null) {
                // Android Q and later stores the image through MediaStore under Pictures. Older
                // versions use insertImage. Both use "<constant name>_<millis>.jpg".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    savedUri = saveImageToMediaStore(paletteBitmap,
                            getString(R.string.constant_saved_palette_file_name) + "_" + System.currentTimeMillis() + ".jpg");
                } else {
                    savedUri = saveImageToGallery(paletteBitmap,
                            getString(R.string.constant_saved_palette_file_name) + "_" + System.currentTimeMillis() + ".jpg");
                }
            }
            return paletteBitmap;
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is tinted white for the export. It is hidden again in onPostExecute
            // or onCancelled.
            progressBar.setIndeterminateTintList(ContextCompat.getColorStateList(PaletteActivity.this, R.color.progress_bar_white));
            progressBar.setVisibility(View.VISIBLE);
            // The rows are bound and drawn here on the UI thread; only the writing runs in the
            // background.
            paletteBitmap = buildShareBitmap(recyclerView);
        }

        @Override
        protected void onCancelled() {
            // Reached after onStop cancels the task. The rows get their extra options back from
            // the preference, and a visible progress bar is hidden.
            super.onCancelled();
            paletteAdapter.setShowExtraOptions(isExtraOptionsEnabled());
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            paletteAdapter.setShowExtraOptions(isExtraOptionsEnabled());
            progressBar.setVisibility(View.GONE);
            onBitmapSaved(result);

            // A finished save gives a toast and a finished share opens the chooser. A null result,
            // when no bitmap was built, gives neither.
            if (!shareAfterSave && result != null) {
                helper.showToastWithIcon(PaletteActivity.this, getString(R.string.palette_saved_to_gallery), "ffffff", false, true);
            }

            if (shareAfterSave && result != null) {
                shareImageFile(savedUri);
            }
            // Clearing the field lets the next startSaveImageTask create a fresh task, since an
            // AsyncTask can be executed only once.
            saveTask = null;
        }
    }

    /**
     * The first task is made when the activity is constructed and starts in the PENDING state, so
     * the first export can use it directly.
     */
    private SaveImageTask saveTask = new SaveImageTask();

    @Override
    protected void onStart() {
        super.onStart();
        // Kept symmetric with the eventBus.unregister call in onStop.
        PaletteApplication.eventBus.register(this);
    }

    @Override
    protected void onResume() {
        // Resumes the banner, if one was created, when the activity comes back to the foreground.
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause, matching the resume in onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // After unregistering, events posted in the background are not delivered. cancel(true)
        // makes onCancelled run instead of onPostExecute if the task has not completed.
        PaletteApplication.eventBus.unregister(this);
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {

        // Destroys the banner, if one exists, before the activity is torn down.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Starts true. onCreate sets it from the "extra_options" preference, and settings events
     * update it. startSaveImageTask hides the options only for the capture.
     */
    private boolean showExtraOptions = true;

    @Subscribe
    public void onSwatchSettingsUpdated(SwatchSettingsChangedEvent event) {
        // Updates both adapter flags from the settings event, so the rows show the new settings
        // without the list being rebuilt.
        showExtraOptions = event.isExtraOptionsEnabled();
        paletteAdapter.setShowExtraOptions(showExtraOptions);
        showPopulation = event.isPopulationShown();
        paletteAdapter.setShowPopulation(showPopulation);
    }

    @Subscribe
    public void onUsePaletteAddToCollection(AddToCollectionEvent event) {
        Log.d("PaletteActivity", "onUsePaletteAddToCollection: ");
        // Builds the item from the current time in milliseconds, the fixed text "name" and the
        // current swatch list, then opens the collection dialog with it.
        final PaletteItem paletteItem = new PaletteItem(System.currentTimeMillis(), "name",
                swatches);
        AddPaletteToCollectionDialog addPaletteToCollectionDialog = new AddPaletteToCollectionDialog(this, paletteItem);
        addPaletteToCollectionDialog.show();
    }
}
