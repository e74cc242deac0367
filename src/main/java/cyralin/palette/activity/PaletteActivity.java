/*
 * Displays the colour swatches of a photo, or of a stored favourite palette, and lets the user
 * favourite, save or share them. onCreate reads the intent's "from" extra into the static
 * PaletteStore.source. That value then decides which load path runs, which menu items show and how
 * the palette image is composed. For photo sources, Glide loads the image once, Palette extracts
 * swatches, and they are sorted by population into the shared swatches list that PaletteAdapter
 * renders. Save and share requests store a pendingAction code and check storage permission, then
 * run either at once or from onPermissionsGranted. SaveImageTask builds the palette image on the
 * UI thread and writes it to MediaStore in the background.
 */
package cyralin.palette.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.palette.graphics.Palette;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import com.mikepenz.iconics.IconicsDrawable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.adapters.PaletteAdapter;
import cyralin.palette.utils.Fonts;
import cyralin.palette.utils.PaletteStore;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the colour palette of a photo, or of a saved favourite palette,
 * and lets the user save or share it.
 */
public class PaletteActivity
        extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    /* Guide */
    private static final String KEY_PREF_SHOW_MESSAGE = "show_palette_guide_message";
    /**
     * Read in onCreate. When true, palette generation and the favourite display are capped at six
     * swatches.
     */
    private static final String KEY_SHOW_ONLY_MAJOR = "showOnlyMajorColors";
    /**
     * Stored colour limit for palette generation, read into colorsCount in onCreate.
     */
    private static final String KEY_COLOR_COUNT = "colorsCount";
    /**
     * Read in onCreate for the adapter. It is also re-read and flipped by showSettingsDialog.
     */
    private static final String KEY_SHOW_COLOR_POPULATION = "show_color_population";
    /* Photo author */
    public static String author;
    /**
     * These static author fields are assigned only when the source is FROM_ID and a photo URL is
     * present. Nothing here clears them, so on other paths they keep whatever an earlier launch
     * stored.
     */
    public static String authorPage;
    public static String createdAt;
    /* Views */
    private CoordinatorLayout container;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private ImageView photoView;
    private ImageView overflowButton;
    private ImageView settingsButton;
    private FrameLayout contentLayout;
    private SpinKitView photoLoadingBar;
    private SpinKitView paletteLoadingBar;
    private TextView favouriteIndexText;
    private RecyclerView recyclerView;
    /**
     * The adapter receives this same list in onCreate. Entries are therefore added in place and
     * followed by notifyDataSetChanged, and the list is never replaced.
     */
    private List<Palette.Swatch> swatches = new ArrayList<>();
    private PaletteAdapter adapter;
    private PaletteStore store;
    /**
     * Whether the displayed swatches match a stored favourite palette. findFavouriteIndex sets it
     * and the overflow menu flips it. It is separate from favourite, which concerns the photo.
     */
    private boolean favourited = false;
    /* Ad */
    private AdView adView;
    private InterstitialAd interstitialAd;
    /* Animations */
    private Animation hideAnimation;
    private Animation slideDownAnimation;
    /* Palette options */
    private boolean favourite = false;
    private boolean showOnlyMajor = false;
    /**
     * Colour limit passed to Palette.Builder.maximumColorCount when showOnlyMajor is false.
     * onCreate replaces it with the stored preference, which also defaults to 16.
     */
    private int colorsCount = 16;
    private boolean showPopulation = false;
    /* Share photo */
    private String photoId;
    private String photoUrl;
    /**
     * Loaded only when photoUrl is null or empty.
     */
    private String photoUri;
    /* Utils */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private MenuItem favouriteItem;
    private MenuItem shareItem;
    /* Actions */
    private boolean sharePreviewShown = false;
    /**
     * Action code replayed by onPermissionsGranted: 101 shares the photo, 102 saves the palette
     * image, 103 saves and shares it. Each menu handler sets the code before checking storage
     * permission.
     */
    private int pendingAction = 101;
    /**
     * When true, SaveImageTask opens the share chooser after saving. When false, it shows only the
     * saved message.
     */
    private boolean saveToGallery = false;
    /* Bitmap */
    private Bitmap savedBitmap;
    /**
     * Created eagerly in the PENDING state, so the first saveScreenshot call executes this
     * instance.
     */
    private SaveImageTask saveTask = new SaveImageTask();
    /**
     * Index of the displayed palette in the favourites list, or -1 when unknown. For
     * FROM_FAVOURITE it comes from the intent's "position" extra.
     */
    private int favouritePosition = -1;
    /**
     * Guards palette generation, so a second onResourceReady delivery to the image target does not
     * add the swatches again.
     */
    private boolean photoLoaded = false;

    /**
     * Copies baseBitmap into a new bitmap of the same size and config and draws overlayBitmap over
     * its top-left corner. Any part of the overlay beyond the base's bounds is clipped. Both
     * inputs are recycled, so callers must not use them afterwards.
     */
    private Bitmap mergeBitmaps(Bitmap baseBitmap, Bitmap overlayBitmap) {
        Bitmap resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);

        canvas.drawBitmap(baseBitmap, 0f, 0f, null);

        canvas.drawBitmap(overlayBitmap, 0f, 0f, null);

        baseBitmap.recycle();
        overlayBitmap.recycle();

        return resultBitmap;
    }

    /**
     * Puts the second bitmap, scaled to the first one's width, at the top and the first bitmap
     * beneath it. The third bitmap is then drawn unscaled at the top-left, over the scaled one.
     * Example: a 1080x3000 first bitmap and a 540x360 second give ratio_1 = 2.0, so the result is
     * 1080 by 3720, the first starts at y=720, and the second is drawn at 1080x720. Only the first
     * and third inputs are recycled.
     */
    private Bitmap stackBitmaps(Bitmap topBitmap, Bitmap myAppIcon, Bitmap bottomBitmap) {
        float ratio_1 = (float) topBitmap.getWidth() / myAppIcon.getWidth();


        Bitmap resultBitmap = Bitmap.createBitmap(topBitmap.getWidth(), (int) (topBitmap.getHeight() + myAppIcon.getHeight() * ratio_1), topBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(topBitmap, 0, (myAppIcon.getHeight() * ratio_1), null);

        myAppIcon = Bitmap.createScaledBitmap(myAppIcon, (int) (myAppIcon.getWidth() * ratio_1), (int) (myAppIcon.getHeight() * ratio_1), false);
        canvas.drawBitmap(myAppIcon, new Matrix(), null);
        canvas.drawBitmap(bottomBitmap, 0, 0, null);

        topBitmap.recycle();
        bottomBitmap.recycle();
        return resultBitmap;
    }

    /**
     * Called from SaveImageTask.onPostExecute. A null bitmap means the capture produced nothing,
     * so the error message is shown. Otherwise the bitmap has already been written, so it is
     * recycled and the share preview flag is cleared.
     */
    private void onBitmapSaved(Bitmap bitmap) {

        if (bitmap == null) {
            store.showMessage(this, getString(R.string.error_msg), "#ffffff", false);
            return;
        }

        bitmap.recycle();
        sharePreviewShown = false;
    }

    /**
     * Sends the saved palette image through the system chooser. A null uri, which saveImage
     * returns when MediaStore insertion fails, sends nothing. The read-URI flag lets the chosen
     * app open the content uri.
     */
    private void shareImage(Uri uri) {
        if (uri != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/jpeg");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share_palette)));
        }
    }


    /**
     * An AsyncTask instance can run only once. saveTask is set to null when a run finishes or is
     * cancelled and is recreated here. A second call while a save is still running is ignored.
     */
    private void saveScreenshot(boolean saveAndShare) {
        // A save still running is left to finish, as a task can be executed only once.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.PENDING) return;

        // Kept in a field because SaveImageTask.onPostExecute reads it to choose between the saved
        // message and the share chooser.
        saveToGallery = saveAndShare;
        View rootView = getWindow().getDecorView().findViewById(R.id.recycler_view);
        if (saveTask == null)
            saveTask = new SaveImageTask();
        saveTask.execute(rootView);
    }

    /**
     * Composes the image to save. For photo sources, the photo is stacked above the palette rows
     * with the brand drawable over its top-left corner. For favourite palettes, which have no
     * photo, the brand drawable is drawn over the top-left of the rows.
     */
    public Bitmap captureLayout(View layout) {
        Bitmap recyclerBitmap = captureRecyclerView(recyclerView);

        photoView.setDrawingCacheEnabled(true);

        Bitmap resultMergeBitmap;
        if (PaletteStore.source != PaletteStore.FROM_FAVOURITE)
            resultMergeBitmap = stackBitmaps(recyclerBitmap, ((GlideBitmapDrawable) photoView.getDrawable()).getBitmap(), BitmapFactory.decodeResource(getResources(), R.drawable.brand_on_sc_small));
        else
            resultMergeBitmap = mergeBitmaps(recyclerBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.brand_on_sc_small));

        photoView.setDrawingCacheEnabled(false);

        return resultMergeBitmap;
    }

    /**
     * Renders the adapter's rows off-screen instead of reading visible views, so rows scrolled out
     * of sight are included. Each row gets a fresh holder, is bound, measured at the list's exact
     * width with unconstrained height, laid out and drawn into its drawing cache. Returns null
     * when the list has no adapter; otherwise returns a white-backed ARGB_8888 bitmap as tall as
     * the captured rows together.
     */
    public Bitmap captureRecyclerView(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        Bitmap bigBitmap = null;
        if (adapter != null) {
            int size = adapter.getItemCount();
            int height = 0;
            Paint paint = new Paint();
            int iHeight = 0;

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            LruCache<String, Bitmap> bitmapCache = new LruCache<>(cacheSize);

            // The last item is left out of the capture
            for (int i = 0; i < size - 1; i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();
                Bitmap drawingCache = holder.itemView.getDrawingCache();
                if (drawingCache != null) {
                    // Keyed by the row index as a string, so the second loop can fetch the rows
                    // back in order.
                    bitmapCache.put(String.valueOf(i), drawingCache);
                }
                // Added even when no drawing cache was produced, so the final size follows
                // measured heights.
                iHeight += holder.itemView.getMeasuredHeight();
            }
            // Example: with 12 rows, 11 are captured; at 200 px each the bitmap is 2200 px tall
            // and as wide as the list's measured width.
            bigBitmap = Bitmap.createBitmap(list.getMeasuredWidth(), iHeight, Bitmap.Config.ARGB_8888);
            Canvas bigCanvas = new Canvas(bigBitmap);
            bigCanvas.drawColor(Color.WHITE);

            for (int i = 0; i < size - 1; i++) {
                Bitmap bitmap = bitmapCache.get(String.valueOf(i));
                // height holds the top edge of the next row, so rows are stacked in index order
                // without gaps.
                bigCanvas.drawBitmap(bitmap, 0f, height, paint);
                height += bitmap.getHeight();
                // Each row bitmap is recycled once it has been copied onto the big canvas.
                bitmap.recycle();
            }
        }
        return bigBitmap;
    }

    /**
     * Inserts the bitmap into MediaStore images under the saved-palette title and returns its
     * content uri, or null when insertImage returns null. Before that, it creates the named
     * directory under external storage if it is missing.
     */
    public Uri saveImage(final Bitmap bitmap, String photoName, boolean share) {
        String savedFilePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.saved_directory_name);
        File dir = new File(savedFilePath);

        if (!dir.exists())
            dir.mkdirs();

        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getString(R.string.saved_palette_title), null);

        return path != null ? Uri.parse(path) : null;
    }


    /**
     * Saves the displayed photo twice: as a JPEG at quality 100 under a timestamped name in the
     * public Downloads directory, and as a MediaStore image whose uri is returned. Returns null
     * when the drawable is not a GlideBitmapDrawable or when MediaStore returns no path. It also
     * returns null when writing the file throws IOException, which skips the MediaStore step.
     */
    public Uri savePhoto(ImageView imageView) {
        Uri uri = null;
        if (imageView.getDrawable() instanceof GlideBitmapDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable) imageView.getDrawable()).getBitmap();
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_photo_" + System.currentTimeMillis() + ".jpg");
                file.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                String saved = MediaStore.Images.Media.insertImage(
                        getContentResolver(),
                        bitmap,
                        getString(R.string.saved_photo_title),
                        null);
                uri = saved != null ? Uri.parse(saved) : null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Wrapping the base context with CalligraphyContextWrapper lets that library apply its fonts
     * to views inflated in this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Denial does nothing. pendingAction keeps its code, so the action runs only if a later
     * request is granted.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Replays the request that was waiting on storage permission, using the code last stored
        // in pendingAction. The codes must match those set in onOptionsItemSelected and
        // OverflowMenuListener.
        switch (pendingAction) {
            case 101:
                sharePhoto();
                break;
            case 102:
                saveScreenshot(false);
                break;
            case 103:
                saveScreenshot(true);
                break;
            default:
                break;
        }
    }

    /**
     * Brings back the banner ad and clears sharePreviewShown, the same reset onBackPressed
     * performs while that flag is set.
     */
    public void closeSharePaletteLayout(View view) {
        adView.setVisibility(View.VISIBLE);
        sharePreviewShown = false;
    }

    /**
     * Receives every String event posted on the application EventBus while this activity is
     * registered, from onCreate until onDestroy, and shows it as a message.
     */
    @Subscribe
    public void onMessage(String message) {
        store.showMessage(this, message, "#ffffff", false);
    }

    /**
     * Used for favourite palettes, which show no photo. The app bar is collapsed without
     * animation, and its layout height is set to the collapsed dimension so the header takes only
     * toolbar height.
     */
    public void collapseToolbar() {
        appBar.setExpanded(false, false); // Collapse app bar
        appBar.setActivated(false);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams(); // Changing height of app bar programmatically
        params.height = (int) getResources().getDimension(R.dimen.toolbar_collapsed_height);
    }

    @Override
    public void onBackPressed() {
        // While sharePreviewShown is true, Back only restores the ad and clears the flag instead
        // of leaving the screen.
        if (!sharePreviewShown) {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in_slide_in_left, R.anim.slide_out_right);
        } else {
            adView.setVisibility(View.VISIBLE);
            sharePreviewShown = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette);


        // The prefix increment passes the new count, so the first open in a process records 1.
        PaletteStore.recordLaunch(++PaletteApplication.paletteOpenCount);
        // Paired with eventBus.unregister(this) in onDestroy.
        PaletteApplication.eventBus.register(this);

        store = new PaletteStore(this);

        /* Find toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These preferences must be read before the adapter and palette builder are created, since
        // both use the values.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showOnlyMajor = prefs.getBoolean(KEY_SHOW_ONLY_MAJOR, false);
        colorsCount = prefs.getInt(KEY_COLOR_COUNT, 16);
        showPopulation = prefs.getBoolean(KEY_SHOW_COLOR_POPULATION, false);

        // Without extras, getExtras() returns null and getInt throws. The message is shown and
        // finish is called, but onCreate still runs to the end; the later getExtras() checks then
        // skip every load path.
        try {
            Bundle b = getIntent().getExtras();
            PaletteStore.source = b.getInt("from");
        } catch (NullPointerException e) {
            e.printStackTrace();
            store.showMessage(this, getString(R.string.could_not_get_photo), "#ffffff", false);
            finish();
        }

        container = (CoordinatorLayout) findViewById(R.id.container);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        photoLoadingBar = (SpinKitView) findViewById(R.id.photo_loading_bar);
        contentLayout = (FrameLayout) findViewById(R.id.content_palette);
        photoView = (ImageView) findViewById(R.id.photo);
        favouriteIndexText = (TextView) findViewById(R.id.favourite_palette_index);
        overflowButton = (ImageView) findViewById(R.id.overflow_menu);
        settingsButton = (ImageView) findViewById(R.id.palette_settings);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        paletteLoadingBar = (SpinKitView) findViewById(R.id.palette_loading_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adView = (AdView) findViewById(R.id.ad_view);

        // Favourite palettes have no photo, so the header is collapsed and given the primary
        // colour behind a transparent toolbar.
        if (PaletteStore.source == PaletteStore.FROM_FAVOURITE) {
            collapseToolbar();
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            appBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }


        // The adapter holds the swatches list itself, so later additions appear after
        // notifyDataSetChanged.
        adapter = new PaletteAdapter(this, swatches, showPopulation);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        /* Check if id of photo that user clicked is sent through intent */
        if (getIntent().getExtras() != null && PaletteStore.source != PaletteStore.FROM_FAVOURITE) {


            photoId = getIntent().getExtras().getString("id");
            if (PaletteStore.source == PaletteStore.FROM_ID) {
                // Only FROM_ID photos have a photo-favourite state. onCreateOptionsMenu reads it
                // to pick the heart icon.
                favourite = PaletteStore.isPhotoFavourite(photoId);
                String link = getIntent().getExtras().getString("url");
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                PaletteStore.setScreenWidth(screenWidth);
                // Requests an image sized to the screen: on a 720 px wide screen "&w=1080&"
                // becomes "&w=720&". A URL without that exact text is used unchanged.
                link = link.replace("&w=1080&", "&w=" + screenWidth + "&");
                photoUrl = link;
            }
            if (PaletteStore.source == PaletteStore.FROM_URL)
                photoUrl = getIntent().getExtras().getString("url");
            if (PaletteStore.source == PaletteStore.FROM_LINK)
                photoUrl = getIntent().getExtras().getString("url");

            photoUri = getIntent().getExtras().getString("uri");

            // A non-empty URL takes precedence. The photoUri path runs only when the URL is null
            // or empty.
            if (photoUrl != null && !photoUrl.isEmpty()) {

                if (PaletteStore.source == PaletteStore.FROM_ID) {
                    author = getIntent().getExtras().getString("author");
                    authorPage = getIntent().getExtras().getString("authorPage");
                    createdAt = getIntent().getExtras().getString("createdAt");
                }

                // dontTransform keeps the image as loaded. That bitmap feeds Palette and later
                // stackBitmaps. DiskCacheStrategy.ALL caches both the source and the result.
                DrawableTypeRequest<String> request = Glide.with(this).load(photoUrl);
                request.dontTransform();
                request.diskCacheStrategy(DiskCacheStrategy.ALL);
                request.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide still hand the drawable to the target below,
                        // which displays it and starts palette generation.
                        photoLoadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception exception, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Only URL and link sources end the activity on a failed load. A FROM_ID
                        // failure leaves the screen open with its photo loading bar still visible.
                        if (PaletteStore.source == PaletteStore.FROM_URL || PaletteStore.source == PaletteStore.FROM_LINK) {
                            store.showMessage(PaletteActivity.this, getString(R.string.invalid_image_url), "#ffffff", false);
                            finish();
                        }
                        return false;
                    }
                });
                request.into(new GlideDrawableImageViewTarget(photoView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        if (photoLoaded)
                            return;
                        photoLoaded = true;
                        Bitmap bmp = ((GlideBitmapDrawable) resource).getBitmap();
                        if (bmp != null && !bmp.isRecycled()) {
                            Palette.Builder builder = Palette.from(bmp);
                            // Six colours when showOnlyMajor is set, otherwise colorsCount, 16
                            // unless changed in preferences.
                            builder.maximumColorCount(showOnlyMajor ? 6 : colorsCount);
                            // generate runs asynchronously and calls this lambda back on the main
                            // thread, so the list and adapter are touched on the UI thread.
                            builder.generate(palette -> {
                                paletteLoadingBar.setVisibility(View.GONE);
                                if (palette != null)
                                    swatches.addAll(palette.getSwatches());
                                // With no palette there is nothing to list.
                                if (swatches.isEmpty()) return;
                                Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                                    @Override
                                    public int compare(final Palette.Swatch swatch1, final Palette.Swatch t1) {
                                        // Sorts in descending order of getPopulation(): larger values come
                                        // first.
                                        return t1.getPopulation() - swatch1.getPopulation();
                                    }
                                });
                                // After sorting, the last swatch is appended twice, so the list
                                // grows by two (10 swatches become 12 rows) and that swatch
                                // appears three times at the end. The list is not empty here.
                                swatches.add(swatches.get(swatches.size() - 1));
                                swatches.add(swatches.get(swatches.size() - 1));
                                adapter.notifyDataSetChanged();
                                // The background takes the last swatch's getRgb() value, which is the
                                // same swatch shown in the two appended rows.
                                setRecyclerColor(swatches.get(swatches.size() - 1).getRgb());
                                // Runs after the two duplicate rows are added, so the lookup
                                // compares the same list that addFavouritePalette receives from
                                // the overflow menu.
                                findFavouriteIndex();
                                showGuideMessage();
                            });
                        }
                    }
                });
            } else if (photoUri != null) {
                // Same pipeline as the URL branch, with two differences. A failed load neither
                // shows a message nor finishes the activity. A null palette stops everything after
                // the loading bar is hidden.
                DrawableTypeRequest<String> request = Glide.with(this).load(photoUri);
                request.dontTransform();
                request.diskCacheStrategy(DiskCacheStrategy.ALL);
                request.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        photoLoadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception exception, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                });
                request.into(new GlideDrawableImageViewTarget(photoView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        if (photoLoaded)
                            return;
                        photoLoaded = true;
                        Bitmap bmp = ((GlideBitmapDrawable) resource).getBitmap();
                        if (bmp != null && !bmp.isRecycled()) {
                            Palette.Builder builder = Palette.from(bmp);
                            builder.maximumColorCount(showOnlyMajor ? 6 : colorsCount);
                            builder.generate(palette -> {
                                paletteLoadingBar.setVisibility(View.GONE);
                                if (palette != null) {
                                    swatches.addAll(palette.getSwatches());
                                    Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                                        @Override
                                        public int compare(final Palette.Swatch swatch1, final Palette.Swatch t1) {
                                            return t1.getPopulation() - swatch1.getPopulation();
                                        }
                                    });
                                    // As in the URL branch, the sorted list's last swatch is
                                    // appended twice, filling two extra rows with it.
                                    swatches.add(swatches.get(swatches.size() - 1));
                                    swatches.add(swatches.get(swatches.size() - 1));
                                    adapter.notifyDataSetChanged();
                                    setRecyclerColor(swatches.get(swatches.size() - 1).getRgb());
                                    findFavouriteIndex();
                                    showGuideMessage();
                                }
                            });
                        }
                    }
                });
            }
        } else if (getIntent().getExtras() != null && PaletteStore.source == PaletteStore.FROM_FAVOURITE) {
            // Bundle.getInt returns 0 when the "position" extra is absent.
            favouritePosition = getIntent().getExtras().getInt("position");
            photoLoadingBar.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
            paletteLoadingBar.setVisibility(View.GONE);

            favouriteIndexText.setVisibility(View.VISIBLE);
            // Shown one-based: position 0 displays as 1.
            favouriteIndexText.setText(getString(R.string.favourite_palette_index, favouritePosition + 1));

            // Takes the stored palette at favouritePosition. With showOnlyMajor it keeps at most
            // the first six swatches in stored order, so 9 stored swatches give 6 rows, before the
            // population sort runs. No duplicate rows are appended on this path.
            swatches.addAll(PaletteStore.getFavouritePalettes(true).get(favouritePosition).subList(0, showOnlyMajor ? Math.min(6, PaletteStore.getFavouritePalettes(true).get(favouritePosition).size()) : PaletteStore.getFavouritePalettes(true).get(favouritePosition).size()));
            Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(final Palette.Swatch swatch1, final Palette.Swatch t1) {
                    return t1.getPopulation() - swatch1.getPopulation();
                }
            });
            adapter.notifyDataSetChanged();
            // After the descending sort, the last row is the swatch with the smallest population,
            // and its colour fills the list background.
            setRecyclerColor(swatches.get(swatches.size() - 1).getRgb());
            showGuideMessage();
        }

        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu(overflowButton);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });

        // One request object serves both the banner load and the interstitial load.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Padding the content by the banner height keeps the last palette row above the ad
                // once the ad has loaded.
                if (adView != null && contentLayout != null)
                    contentLayout.setPadding(0, 0, 0, adView.getHeight());
            }
        });
        // pro_user_enabled skips loading either ad.
        if (!PaletteStore.getPrefBoolean("pro_user_enabled", false))
            adView.loadAd(adRequest);


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_palette_activity_start));
        if (!PaletteStore.getPrefBoolean("pro_user_enabled", false))
            interstitialAd.loadAd(adRequest);


        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // The interstitial shown on entry is the application's shared one. It appears only when
        // already loaded, when the application allows ads, and when the user is not pro.
        if (PaletteApplication.getInstance().getAdManager().getInterstitialAd().isLoaded() && PaletteApplication.getInstance().canShowAds() && !PaletteStore.getPrefBoolean("pro_user_enabled", false)) {
            PaletteApplication.getInstance().getAdManager().getInterstitialAd().show();
        }

        AnimationUtils.loadAnimation(this, R.anim.anim_show_screenshot);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_hide_screenshot);
        AnimationUtils.loadAnimation(this, R.anim.slide_up_normal);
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
     * The favourite and share items show only for FROM_ID photos. toggleFavourite calls
     * invalidateOptionsMenu, which runs this method again so updateFavouriteIcon picks up the new
     * state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_palette, menu);
        favouriteItem = menu.findItem(R.id.action_favourite);
        shareItem = menu.findItem(R.id.action_share);
        if (PaletteStore.source == PaletteStore.FROM_ID)
            updateFavouriteIcon();
        else {
            favouriteItem.setVisible(false);
            shareItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistering pairs with the register call in onCreate, and the banner is destroyed before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        PaletteApplication.eventBus.unregister(this);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_favourite:
                toggleFavourite();
                break;
            case R.id.action_share:
                // The code is stored first, so onPermissionsGranted can share the photo if
                // permission is granted later.
                pendingAction = 101;
                if (PaletteStore.checkStoragePermission(this)) {
                    sharePhoto();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        // A cancelled AsyncTask skips onPostExecute, where saveTask is normally cleared. It is
        // cleared here instead, so saveScreenshot can build a fresh task later.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
        super.onStop();
    }

    /**
     * Handles the overflow popup. A new instance is attached each time showOverflowMenu runs, and
     * it reads the activity's favourite state when an item is picked.
     */
    class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {

        public OverflowMenuListener() {
            // Nothing
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_fav_palette:
                    // For photo sources the item toggles. It either adds the current swatches or
                    // removes the palette at favouritePosition, falling back to index 0 when no
                    // position was found.
                    if (PaletteStore.source != PaletteStore.FROM_FAVOURITE) {
                        if (!favourited) {
                            PaletteStore.addFavouritePalette(swatches);
                            favourited = true;
                        } else {
                            if (favouritePosition == -1)
                                favouritePosition = 0;
                            favourited = false;
                            PaletteStore.removeFavouritePalette(favouritePosition);
                        }
                    } else if (favouritePosition != -1) {
                        // removed once; the position then names another palette
                        favourited = false;
                        PaletteStore.removeFavouritePalette(favouritePosition);
                        favouritePosition = -1;
                    }
                    break;
                case R.id.action_save_palette:
                    // Same permission replay as the toolbar share action: code 102 saves only, 103
                    // saves and then shares.
                    pendingAction = 102;
                    if (PaletteStore.checkStoragePermission(PaletteActivity.this)) {
                        saveScreenshot(false);
                    }
                    break;
                case R.id.action_share_palette:
                    pendingAction = 103;
                    if (PaletteStore.checkStoragePermission(PaletteActivity.this)) {
                        saveScreenshot(true);
                    }
                    break;
                case R.id.action_more_features:
                    showComingSoonDialog();
                    break;
                default:
                    // Unknown ids return false, reporting the click as unhandled.
                    return false;
            }
            return true;
        }
    }

    /**
     * Shown each time swatches are listed until the user taps OK. That action stores false under
     * KEY_PREF_SHOW_MESSAGE, so the check at the top returns early on every later palette.
     */
    private void showGuideMessage() {
        if (!prefs.getBoolean(KEY_PREF_SHOW_MESSAGE, true))
            return;

        Snackbar snackbar = Snackbar.make(container, getString(R.string.guide_text), Snackbar.LENGTH_SHORT);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.app_bar_bg_color4));

        View sbView = snackbar.getView();

        Typeface typeface = Typeface.createFromAsset(getAssets(), Fonts.MEDIUM);

        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.root_color));

        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTypeface(typeface);
        textView.setTextColor(ContextCompat.getColor(this, R.color.content_color));

        TextView actionView = (TextView) sbView.findViewById(R.id.snackbar_action);
        actionView.setTypeface(typeface);

        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean(KEY_PREF_SHOW_MESSAGE, false);
                prefsEditor.apply();
            }
        });

        snackbar.show();
    }

    /**
     * Offers to rate the app. The font asset paths are passed with their fonts/ prefix removed,
     * and the positive button calls PaletteStore.rateApp.
     */
    private void showComingSoonDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.more_coming_soon_md_title);
        builder.content(R.string.more_coming_soon_md_content);
        builder.iconRes(R.mipmap.ic_launcher);
        builder.cancelable(true);
        builder.typeface(Fonts.MEDIUM.replace("fonts/", ""), Fonts.REGULAR.replace("fonts/", ""));
        builder.positiveColorRes(R.color.colorPrimary);
        builder.neutralColorRes(R.color.colorPrimary);
        builder.negativeColorRes(R.color.colorPrimary);
        builder.positiveText(R.string.rate_md_btn_positive);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                PaletteStore.rateApp(PaletteActivity.this);
                dialog.dismiss();
            }
        });
        builder.negativeText(R.string.rate_md_btn_negative);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        MaterialDialog dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        dialog.show();
    }

    /**
     * Re-reads the population preference so the dialog text and button match what is stored, then
     * flips it on the positive button. Example: when it is false, the button offers to enable it;
     * pressing it stores true and tells the adapter to show populations.
     */
    private void showSettingsDialog() {
        showPopulation = prefs.getBoolean(KEY_SHOW_COLOR_POPULATION, false);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.palette_settings_md_title);
        builder.content(!showPopulation ? R.string.palette_settings_md_content : R.string.palette_settings_md_content_disable);
        IconicsDrawable icon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_format_color_fill);
        icon.color(ContextCompat.getColor(this, R.color.app_bar_bg_color3));
        icon.sizeDp(36);
        builder.icon(icon);
        builder.cancelable(true);
        builder.typeface(Fonts.MEDIUM.replace("fonts/", ""), Fonts.REGULAR.replace("fonts/", ""));
        builder.positiveColorRes(R.color.colorPrimary);
        builder.neutralColorRes(R.color.colorPrimary);
        builder.negativeColorRes(R.color.colorPrimary);

        builder.positiveText(!showPopulation ? R.string.enable_population : R.string.disable_population);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                showPopulation = !showPopulation;
                prefs.edit().putBoolean(KEY_SHOW_COLOR_POPULATION, showPopulation).apply();
                adapter.setShowPopulation(showPopulation);
                dialog.dismiss();
            }
        });
        builder.negativeText(R.string.no_thanks);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        MaterialDialog dialog = builder.build();
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        dialog.show();
    }

    /**
     * Decides the direction by asking PaletteStore for the photo's current state instead of
     * reading the favourite field. It then rebuilds the options menu so the heart icon follows.
     */
    private void toggleFavourite() {
        if (!PaletteStore.isPhotoFavourite(photoId)) {
            PaletteStore.addPhotoFavourite(photoId);
            favourite = true;
            invalidateOptionsMenu();
        } else {
            PaletteStore.removePhotoFavourite(photoId);
            favourite = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * Looks up the displayed swatches among the stored favourite palettes. favouritePosition
     * changes only on a match; otherwise it keeps its earlier value, which starts at -1.
     */
    private void findFavouriteIndex() {
        favourited = PaletteStore.isPaletteFavourite(swatches);
        if (favourited) {
            favouritePosition = store.indexOfFavourite(swatches);
        }
    }

    /**
     * Needs favouriteItem, which is only assigned in onCreateOptionsMenu, the sole caller.
     */
    private void updateFavouriteIcon() {
        IconicsDrawable icon = new IconicsDrawable(this,
                favourite ? CommunityMaterial.Icon.cmd_heart : CommunityMaterial.Icon.cmd_heart_outline);
        icon.color(Color.WHITE);
        icon.sizeDp(18);
        favouriteItem.setIcon(icon);
    }

    /**
     * Shares the photo itself, not the palette image. Nothing happens when savePhoto returns null.
     */
    private void sharePhoto() {
        Uri uri = savePhoto(photoView);
        if (uri != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/jpeg");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share_photo)));
        }
    }

    private void setRecyclerColor(int color) {
        recyclerView.setBackgroundColor(color);
    }

    /**
     * The overflow menu's first item is retitled to unfavourite when the palette came from
     * favourites or already matches one, so its label matches what OverflowMenuListener will do.
     */
    private void showOverflowMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_palette_overflow_menu, popupMenu.getMenu());

        if (PaletteStore.source == PaletteStore.FROM_FAVOURITE || favourited)
            popupMenu.getMenu().getItem(0).setTitle(R.string.action_unfav_palette);

        popupMenu.setOnMenuItemClickListener(new OverflowMenuListener());

        popupMenu.show();

    }

    /**
     * Captures the palette image on the main thread and stores it off it. When saveToGallery is true, a
     * successful save opens the share chooser; when it is false, only the saved message is shown.
     */
    private class SaveImageTask extends AsyncTask<View, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the background write
         * visible to onPostExecute.
         */
        Uri savedUri;

        /**
         * Only the MediaStore write runs here. The returned bitmap is the one captured in
         * onPreExecute, or null when nothing was captured.
         */
        @Override
        protected Bitmap doInBackground(View... params) {
            if (savedBitmap != null) {
                savedUri = saveImage(savedBitmap, getString(R.string.saved_palette_file_name) + "_" + System.currentTimeMillis() + ".jpg", saveToGallery);
            }
            return savedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onBitmapSaved recycles the bitmap before the share step, which reads only savedUri.
            paletteLoadingBar.setVisibility(View.GONE);
            onBitmapSaved(bitmap);
            if (!saveToGallery && bitmap != null)
                store.showMessage(PaletteActivity.this, getString(R.string.palette_saved_to_gallery), "ffffff", false);
            if (saveToGallery && bitmap != null)
                shareImage(savedUri);
            // A task runs only once, so clearing the field lets the next saveScreenshot create a
            // new one.
            saveTask = null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after onStop cancels the task. It only hides the
            // loading bar, since onStop clears saveTask itself.
            super.onCancelled();
            if (paletteLoadingBar != null) {
                if (paletteLoadingBar.getVisibility() == View.VISIBLE)
                    paletteLoadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown before the capture, which occupies the UI thread while every
            // row is bound and drawn.
            paletteLoadingBar.setColor(Color.WHITE);
            paletteLoadingBar.setVisibility(View.VISIBLE);
            // The rows are bound and drawn here on the UI thread; only the writing runs in the
            // background.
            savedBitmap = captureLayout(recyclerView);
        }
    }
}
