/*
 * Stores favourite images, colors and palettes, and the named color and palette collections, as
 * JSON strings in the default SharedPreferences. Static caches hold the parsed lists; they are
 * filled on first read or on a forced reload. Every read and write goes through one lazily opened
 * SharedPreferences and one shared Editor. List saves use commit() and post their events on
 * PaletteApplication.eventBus only when it returns true, while single flags and numbers use
 * apply(). Mutators take a cache, change it in place, save the whole list, then post. Alongside
 * sit color formatters that round through formatFloat, permission checks, share and store intents,
 * and a custom toast built once per instance and reused.
 */
package app.palette.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.palette.model.ColorItem;
import app.palette.model.PendingItem;
import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.ColorCollection;
import cyralin.palette.model.PaletteCollection;
import cyralin.palette.model.PaletteItem;
import typetoken.TypeToken;
import ui.DimensionUtils;

/**
 * Most members are static and share the caches and preference handles below, so every caller in
 * the process sees the same lists. Only the toast methods, ensureHttpPrefix, showShortToast and
 * indexOfPalette need an instance, and the constructor's Context is used only by showShortToast.
 */
public class PaletteUtils {

    public static String UNSPLASH_URL = "https://unsplash.com/";
    private static int pendingIndex;
    public static int REQUEST_CODE_101 = 101;
    public static int REQUEST_CODE_102 = 102;
    public static int REQUEST_CODE_103 = 103;
    public static int REQUEST_CODE_104 = 104;
    public static int REQUEST_CODE_105 = 105;
    public static int REQUEST_CODE_106 = 106;
    public static int REQUEST_CODE_107 = 107;
    public static int REQUEST_CODE_108 = 108;
    /**
     * Views of the inflated toast layout and the Toast itself. They are created by the first
     * showToast or showToastWithIcon call on this instance and reused afterwards. checkCircleView
     * is looked up only in showToastWithIcon's first-call branch.
     */
    private ImageView checkCircleView;
    private Context context;
    private View circleView;
    private View toastView;
    private TextView toastActionText;
    private Toast toast;
    /**
     * Opened from PaletteApplication.getContext() by whichever method needs them first. The single
     * Editor is reused for every write in this class rather than a new one being made per write.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    /**
     * Static caches of the parsed JSON lists, null until first loaded. A forced load replaces them
     * with new objects, so a reference taken earlier no longer follows later loads.
     */
    private static ArrayList<PendingItem> favouriteImages;
    private static ArrayList<ColorItem> favouriteColors;
    /**
     * Filled by setFavouriteImagesBackup and read by restoreFavouriteImage. It is created empty,
     * so a restore before any backup finds nothing.
     */
    private static ArrayList<PendingItem> favouriteImagesBackup = new ArrayList<>();
    private static ArrayList<List<Palette.Swatch>> favouritePalettes;
    private static ArrayList<PaletteCollection> paletteCollections;
    private static ArrayList<ColorCollection> colorCollections;
    public static String PALETTE_OPENED_COUNT_KEY = "palette_activity_opened_count";
    public static int paletteSource;


    public PaletteUtils(Context context) {
        this.context = context;
    }

    /**
     * Loads from preferences only while the cache is null. Later calls return the same list object
     * without rereading the stored JSON.
     */
    public static ArrayList<ColorItem> getFavouriteColors() {
        if (favouriteColors == null) {
            favouriteColors = loadFavouriteColors(true);
        }
        return favouriteColors;
    }

    /**
     * Rebuilds the color from its red, green and blue parts so that alpha plays no part, then
     * converts it to HSV. Hue stays in degrees, while saturation and value, given from 0 to 1, are
     * scaled to percentages. Example: 0xFFFF0000 gives hue 0, saturation 1 and value 1, printed as
     * "0, 100, 100".
     */
    public static String formatHsvColor(int colorInt) {

        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);

        float[] hsvValues = new float[3];
        Color.colorToHSV(Color.rgb(red, green, blue), hsvValues);

        hsvValues[1] = hsvValues[1] * 100;
        hsvValues[2] = hsvValues[2] * 100;
        return formatFloat(hsvValues[0]) + ", " + formatFloat(hsvValues[1]) + ", " + formatFloat(
                hsvValues[2]);

    }

    /**
     * Parses favourite_images into the cache when forced or when nothing is cached yet. A missing
     * key falls back to "[]", the text of an empty ArrayList, which parses to an empty list. If
     * parsing throws, the trace is printed and the cache keeps its previous value, which is null
     * on a first load, so callers can receive null.
     */
    public static ArrayList<PendingItem> loadFavouriteImages(boolean forceReload) {
        if (favouriteImages == null || forceReload) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        PaletteApplication.getContext()
                );
            }
            if (preferencesEditor == null) {
                preferencesEditor = preferences.edit();
            }
            String pref = preferences.getString("favourite_images", new ArrayList<>().toString());
            Gson gson = new Gson();
            Type type = new TypeToken<List<PendingItem>>() {
            }.getType();
            try {
                // The raw stored text goes into the Crashlytics log before parsing, so a later
                // crash report carries the text that was being read.
                FirebaseCrashlytics.getInstance().log("fetching_favs: " + pref);
                favouriteImages = gson.fromJson(pref, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return favouriteImages;
    }

    /**
     * Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase digits. For
     * example, 0x80FF8800 gives "#FF8800" and 0x000000FF gives "#0000FF".
     */
    public static String formatHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Loads only while the cache is null. If that load fails to parse, null is returned and the
     * next call tries again.
     */
    public static ArrayList<PendingItem> getFavouriteImages() {
        if (favouriteImages == null) {
            favouriteImages = loadFavouriteImages(true);
        }
        return favouriteImages;
    }

    /**
     * ColorUtils.colorToLAB fills L, a and b. Both a and b can be negative, and formatFloat rounds
     * away from zero, so -3.21 prints as "-3.3".
     */
    public static String formatLab(int color) {
        double[] labValues = new double[3];
        ColorUtils.colorToLAB(color,
                labValues
        );
        return formatFloat((float) labValues[0]) + ", " + formatFloat((float) labValues[1]) + ", " + formatFloat(
                (float) labValues[2]);
    }

    /**
     * Parses favourite_palettes into the cache when forced or uncached, then pads each stored
     * palette so that it ends in three swatches of equal RGB. The list is saved after each palette
     * it changes; those saves show no message but still post a FavouritePalettesEvent.
     */
    public static ArrayList<List<Palette.Swatch>> loadFavouritePalettes(boolean forceReload) {

        if (favouritePalettes == null || forceReload) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        PaletteApplication.getContext()
                );
            }
            if (preferencesEditor == null) {
                preferencesEditor = preferences.edit();
            }
            String pref = preferences.getString("favourite_palettes", new ArrayList<>().toString());
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<List<Palette.Swatch>>>() {
            }.getType();
            favouritePalettes = gson.fromJson(pref, type);

            // Padding, worked through: [A] becomes [A, A, A], [A, B] becomes [A, B, B, B], and [A,
            // B, C] becomes [A, B, C, C, C]. [A, B, B, B] is left as is, and an empty palette is
            // skipped. A padded palette passes the check on the next load, so repeated loads add
            // nothing more.
            for (int i = 0; i < favouritePalettes.size(); i++) {
                List<Palette.Swatch> swatches = favouritePalettes.get(i);
                int size = swatches.size();
                if (size < 3 && size > 0) {
                    // Both appends read index size - 1, the last original swatch, because size is
                    // not updated between them.
                    swatches.add(swatches.get(size - 1));
                    swatches.add(swatches.get(size - 1));
                    // Writes the whole list each time a palette is padded. With showMsg false no
                    // message is posted, only the FavouritePalettesEvent.
                    saveFavouritePalettes(favouritePalettes, false, false);
                } else if (size >= 3) {
                    int lastSwatchColor = swatches.get(size - 1).getRgb();
                    int secondLastSwatchColor = swatches.get(size - 2).getRgb();
                    int thirdLastSwatchColor = swatches.get(size - 3).getRgb();
                    // Padding is judged by equal ints from getRgb() on the last three swatches, not by
                    // object identity.
                    if (lastSwatchColor == secondLastSwatchColor && secondLastSwatchColor == thirdLastSwatchColor) {
                        // already ends with three equal swatches
                    } else {
                        swatches.add(swatches.get(size - 1));
                        swatches.add(swatches.get(size - 1));
                        saveFavouritePalettes(favouritePalettes, false, false);
                    }
                }
            }
        }
        return favouritePalettes;
    }

    /**
     * Decimal channel values with alpha left out. For example, 0xFF3366CC gives "51, 102, 204".
     */
    public static String formatRgb(int colorInt) {
        return Color.red(colorInt) + ", " + Color.green(colorInt) + ", " + Color.blue(colorInt);
    }

    /**
     * Only reads, so only the preferences handle is opened here, not the editor. Returns
     * defaultValue when the key is absent.
     */
    public static int getIntPref(String key, int defaultValue) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Removes only the first entry whose id equals the given id, even if the id occurs twice. The
     * save and its removed message follow whether or not anything matched. id must be non-null,
     * since equals is called on it.
     */
    public static void removeFavouriteImage(String id) {
        favouriteImages = getFavouriteImages();
        for (int i = 0; i < favouriteImages.size(); i++) {
            if (id.equals(favouriteImages.get(i).getId())) {
                favouriteImages.remove(i);
                break;
            }
        }
        saveFavouriteImages(favouriteImages, false);
    }

    public static long getLongPref(String key, long defaultValue) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Renames the first collection in the cache whose id matches c's id, reusing the cache if it
     * is already loaded. When no id matches, nothing is renamed, yet the save and its updated
     * message still run.
     */
    public static void renameColorCollection(ColorCollection c, String name) {
        if (colorCollections == null) {
            colorCollections = loadColorCollections(true);
        }
        for (ColorCollection collection : colorCollections) {
            if (collection.getId() == c.getId()) {
                collection.setName(name);
                break;
            }
        }
        // The name argument is "", so the message carries an empty name. On a successful commit
        // the save posts a ColorCollectionsEvent itself, so listeners get a second one from the
        // next line, which is posted even when the commit fails.
        saveColorCollections(colorCollections, false, "", true, true);
        PaletteApplication.eventBus.post(new ColorCollectionsEvent(colorCollections));
    }

    /**
     * Asks the framework resources for their navigation-bar dimension by name. The portrait entry
     * is used when orientation is ORIENTATION_PORTRAIT, and the landscape entry for any other
     * value. getIdentifier returns 0 when the name is unknown, and the height is then 0.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen",
                "android"
        );
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Reads the count written by savePaletteOpenedCount, or 0 when it has never been stored.
     */
    public static void loadPaletteOpenedCount() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        // The count is written to PaletteApplication.paletteOpenedCount.
        PaletteApplication.paletteOpenedCount = preferences.getInt(PALETTE_OPENED_COUNT_KEY, 0);
    }

    /**
     * Reloads from preferences on every call, which also replaces the paletteCollections cache.
     */
    public static int getPaletteCollectionCount() {
        return loadPaletteCollections(true).size();
    }

    /**
     * Palette-collection counterpart of renameColorCollection: it matches by getId() with ==, and
     * the updated message and save run even when nothing matched.
     */
    public static void renamePaletteCollection(PaletteCollection c, String name) {
        if (paletteCollections == null) {
            paletteCollections = loadPaletteCollections(true);
        }
        for (PaletteCollection collection : paletteCollections) {
            if (collection.getId() == c.getId()) {
                collection.setName(name);
                break;
            }
        }
        // As in renameColorCollection, the save posts its own PaletteCollectionsEvent on success,
        // and the line below posts another whether or not the commit succeeded.
        savePaletteCollections(paletteCollections, false, "", true, true);
        PaletteApplication.eventBus.post(new PaletteCollectionsEvent(paletteCollections));
    }

    /**
     * Reloads first, so the returned object belongs to the fresh cache. Returns the first
     * collection with a matching id, or null.
     */
    public static PaletteCollection findPaletteCollection(long collectionId) {
        for (PaletteCollection collection : loadPaletteCollections(true)) {
            if (collection.getId() == collectionId) {
                return collection;
            }
        }
        return null;
    }

    /**
     * Sets the tints and shades flag true for 24 hours (86,400,000 ms) after the time stored under
     * unlocking_time_for_tints_n_shades_feat. Example: a time stored one hour ago gives a delta of
     * 3,600,000, which sets true. A time stored 25 hours ago gives 90,000,000, which sets false.
     */
    public static void updateTintsUnlockState() {
        long now = System.currentTimeMillis();
        // A missing key falls back to 1, so delta is now - 1, far above the limit, and the last
        // branch sets false. A stored time in the future makes delta negative, which is below the
        // limit and sets true.
        long then = getLongPref("unlocking_time_for_tints_n_shades_feat", 1);

        long delta = now - then;

        // delta equals 1 only when the stored time is exactly one millisecond before now.
        if (delta == 1) {
            saveBoolean("unlocked_tints_n_shades_feat", false);
        } else if (delta < 24 * 60 * 60 * 1000) {
            saveBoolean("unlocked_tints_n_shades_feat", true);
        } else {
            saveBoolean("unlocked_tints_n_shades_feat", false);
        }
    }

    /**
     * Same load pattern as the other lists, reading palette_collections, with "[]" when the key is
     * absent. There is no try block here, so a parse error reaches the caller.
     */
    public static ArrayList<PaletteCollection> loadPaletteCollections(boolean forceReload) {
        if (paletteCollections == null || forceReload) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        PaletteApplication.getContext()
                );
            }
            if (preferencesEditor == null) {
                preferencesEditor = preferences.edit();
            }
            String pref = preferences.getString("palette_collections", new ArrayList<>().toString());
            Gson gson = new Gson();
            Type type = new TypeToken<List<PaletteCollection>>() {
            }.getType();
            paletteCollections = gson.fromJson(pref, type);
        }
        return paletteCollections;
    }

    /**
     * Offers a chooser of apps that accept message/rfc822. Recipient, subject and body all come
     * from string resources. A thrown ActivityNotFoundException is only printed.
     */
    public static void sendFeedbackEmail(Context context) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]{PaletteApplication.getAppContext().getString(R.string.developer_mail)}
        );
        email.putExtra(
                Intent.EXTRA_SUBJECT,
                PaletteApplication.getAppContext().getString(R.string.mail_subject)
        );
        email.putExtra(
                Intent.EXTRA_TEXT,
                PaletteApplication.getAppContext().getString(R.string.mail_initial_body)
        );

        try {
            context.startActivity(
                    Intent.createChooser(
                            email,
                            PaletteApplication.getContext().getString(R.string.chooser_title)
                    )
            );
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks the collection up by id from a fresh load and returns the colors of the item at
     * position. The collection must exist, because a null result is dereferenced. position must be
     * in range. getColors must return an ArrayList at runtime, or the cast throws
     * ClassCastException.
     */
    public static ArrayList<Palette.Swatch> getPaletteItemColors(
            boolean forceReload, int position, long collectionId
    ) {
        PaletteCollection collection = findPaletteCollection(collectionId);

        return (ArrayList<Palette.Swatch>) collection.getItems().get(position).getColors();

    }

    /**
     * Resolves through the application context, so it needs no Activity.
     */
    private static String getAppString(int stringResId) {
        return PaletteApplication.getAppContext()
                .getApplicationContext()
                .getString(stringResId);
    }

    /**
     * Same as getAppString, with str passed as the single format argument.
     */
    private static String getAppFormattedString(int stringResId, String str) {
        return PaletteApplication.getAppContext()
                .getApplicationContext()
                .getString(stringResId, str);
    }

    /**
     * Reads the stored favourite_colors text on every call instead of the cache, and tests whether
     * colorHex occurs anywhere in it. The test is case-sensitive, so "#ff8800" does not match a
     * stored "#FF8800".
     */
    public static boolean isColorFavourite(String colorHex) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        String pref = preferences.getString("favourite_colors", new ArrayList<>().toString());

        return pref.contains(colorHex);
    }

    public static boolean isImageFavourite(String url) {
        if (favouriteImages == null) {
            favouriteImages = loadFavouriteImages(true);
        }
        String json = new Gson().toJson(favouriteImages);
        // A substring test on the text toJson returns for the current cache. It is true when url occurs
        // anywhere in it.
        return json.contains(url);
    }

    /**
     * Compares text, not objects: the given list's toString, built from each Palette.Swatch's
     * toString, must occur inside the toString of the whole cache. The closing bracket must match
     * too, so [A, B] is found in "[[A, B], [C]]" but not in "[[A, B, B, B]]".
     */
    public static boolean isPaletteFavourite(List<Palette.Swatch> swatches) {
        if (favouritePalettes == null) {
            favouritePalettes = loadFavouritePalettes(true);
        }

        return favouritePalettes.toString().contains(swatches.toString());
    }

    /**
     * Matches when an item's colors list equals the given one by List.equals: the same size and
     * pairwise equal swatches in the same order. Other fields of the item, such as its id, are not
     * compared.
     */
    private static boolean containsPaletteItem(List<PaletteItem> list, PaletteItem paletteItem) {
        for (PaletteItem item : list) {
            if (item.getColors().equals(paletteItem.getColors())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to false when pro_user_enabled has never been written.
     */
    public static boolean isProUser() {
        return readBooleanPreference("pro_user_enabled", false);
    }

    /**
     * Refreshes the flag from the stored time before reading it, so the answer reflects the
     * current time. Reading first would return whatever the last refresh wrote.
     */
    public static boolean isTintsAndShadesUnlocked() {
        updateTintsUnlockState();
        return readBoolean("unlocked_tints_n_shades_feat", false);

    }

    /**
     * Closes the dialog, then posts a ProEvent for whatever handles upgrading.
     */
    private static void onUpgradeClicked(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        PaletteApplication.eventBus.post(new ProEvent());

    }

    /**
     * Closes the dialog, then posts a ShowRewardedAdEvent.
     */
    private static void onWatchAdClicked(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        PaletteApplication.eventBus.post(new ShowRewardedAdEvent());
    }

    /**
     * Sends the event to Firebase Analytics with the screen name under the "screen" parameter, and
     * writes the same pair to logcat at debug level.
     */
    public static void logCustomEvent(Context context, String event, String screenName) {
        Log.d("PaletteUtils", "logCustomEvent: eventName: " + event + " screenName: " + screenName);
        Bundle bundle = new Bundle();
        bundle.putString("screen", screenName);
        FirebaseAnalytics
                .getInstance(context)
                .logEvent(event, bundle);
    }

    public static void restoreFavouriteImage(String id) {
        if (favouriteImages == null) {
            favouriteImages = loadFavouriteImages(true);
        }
        // Looks the photo id up in the list last given to setFavouriteImagesBackup and puts the
        // first match back at the front. The save and its added message happen even when the id is
        // not in the backup.
        for (int i = 0; i < favouriteImagesBackup.size(); i++) {
            if (id.equals(favouriteImagesBackup.get(i).getId())) {
                // The backed-up item goes in at index 0 without favouriteImages being checked for
                // the same id.
                favouriteImages.add(0, favouriteImagesBackup.get(i));

                break;
            }
        }
        // added is true here, so a successful commit posts the added-to-favourites message.
        saveFavouriteImages(favouriteImages, true);
    }

    /**
     * Opens the URL from the privacy_policy_url resource with ACTION_VIEW. When no app handles it,
     * a long toast with the no_apps_found text is shown instead.
     */
    public static void openPrivacyPolicy(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                             Uri.parse(context.getString(R.string.privacy_policy_url))
            ));
        } catch (android.content.ActivityNotFoundException exception) {
            //probably, no browser available in the device
            Toast.makeText(
                    context,
                    context.getString(R.string.no_apps_found),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Tries the market: scheme for this package first, and falls back to the store's web page when
     * no app claims that scheme. The fallback call sits outside any try, so a second
     * ActivityNotFoundException reaches the caller.
     */
    public static void rateApp(Context context) {
        final String appPackageName = PaletteApplication.getAppContext().getPackageName();
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)
            ));
        } catch (ActivityNotFoundException anfe) {

            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Loads fresh, removes the first color in the matching collection whose colorCode equals the
     * given one, and always saves without a save message. ColorCollectionsEvent and
     * UpdateColorCollectionEvent are posted here only when something was removed, on top of the
     * event the save posts on success.
     */
    public static void removeColorFromCollection(ColorItem colorItem, long collectionId) {
        ArrayList<ColorCollection> list = loadColorCollections(true);
        boolean removed = false;
        for (ColorCollection collection : list) {
            if (collection.getId() == collectionId) {
                List<ColorItem> colors = collection.getColors();
                for (ColorItem color : colors) {
                    if (color.colorCode.equals(colorItem.colorCode)) {
                        // The break right after remove ends the inner loop before its iterator is
                        // used again; going on could throw ConcurrentModificationException.
                        colors.remove(color);
                        collection.setColors(colors);
                        PaletteApplication.eventBus.post(new ShowMessageEvent(
                                getAppFormattedString(
                                        R.string.color_removed_from_collection,
                                        collection.getName()
                                )));
                        removed = true;
                        break;
                    }
                }
            }
        }
        saveColorCollections(list, false, "", false, false);
        if (removed) {
            PaletteApplication.eventBus.post(new ColorCollectionsEvent(list));
            PaletteApplication.eventBus.post(new UpdateColorCollectionEvent());
        }
    }

    /**
     * Gives the same output as formatHex: alpha dropped, then six uppercase hex digits after '#'.
     */
    public static String toHexString(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Matches by getColorHex and removes only the first equal entry. The removed message is posted
     * on a successful commit whether or not an entry matched.
     */
    public static void removeFavouriteColor(ColorItem colorItem) {
        favouriteColors = getFavouriteColors();
        for (int i = 0; i < favouriteColors.size(); i++) {
            if (colorItem.getColorHex()
                         .equals(favouriteColors.get(i).getColorHex())) {
                favouriteColors.remove(i);
                break;
            }
        }
        saveFavouriteColors(favouriteColors, false, colorItem.getColorHex());
    }

    /**
     * Adds the color at the front of the collection with the given id unless its colorCode already
     * occurs in the list's toString text, which depends on what ColorItem.toString prints. Either
     * way a message is posted and the list is saved without a save message. A
     * ColorCollectionsEvent is posted here only when a color was added.
     */
    public static void addColorToCollection(ColorItem colorItem, long collectionId) {
        boolean added = false;
        ArrayList<ColorCollection> list = loadColorCollections(true);
        for (ColorCollection collection : list) {
            //find collection from list
            if (collection.getId() == collectionId) {
                List<ColorItem> colors = collection.getColors();
                if (!colors.toString().contains(colorItem.colorCode)) {
                    colors.add(0, colorItem);
                    collection.setColors(colors);
                    PaletteApplication.eventBus.post(new ShowMessageEvent(
                            getAppFormattedString(
                                    R.string.color_added_to_collection,
                                    collection.getName()
                            ), colorItem.getColorHex()));
                    added = true;
                    break;
                } else {
                    PaletteApplication.eventBus.post(new ShowMessageEvent(
                            getAppFormattedString(
                                    R.string.color_already_added_to_that_collection,
                                    collection.getName()
                            ), colorItem.getColorHex()));
                    break;
                }
            }
        }
        saveColorCollections(list, false, "", false, false);

        if (added) {
            PaletteApplication.eventBus.post(new ColorCollectionsEvent(list));
        }
    }

    /**
     * position indexes the freshly loaded list, which loadFavouritePalettes may have just padded
     * and resaved. An index outside 0..size-1 throws IndexOutOfBoundsException. The int argument
     * selects List.remove(int), so removal is by index, not by value.
     */
    public static void removeFavouritePalette(int position) {
        favouritePalettes = loadFavouritePalettes(true);
        favouritePalettes.remove(position);
        saveFavouritePalettes(favouritePalettes, false, true);
    }

    public static void addFavouriteColor(ColorItem colorItem) {
        if (favouriteColors == null) {
            favouriteColors = loadFavouriteColors(true);
        }
        String json = new Gson().toJson(favouriteColors);

        // The duplicate check looks for the hex in the text toJson returns for the current list. A
        // duplicate only posts a plain String on the bus, and nothing is saved.
        if (!json.contains(colorItem.getColorHex())) {
            // Index 0 keeps the most recently added color at the top.
            favouriteColors.add(0, colorItem);

            saveFavouriteColors(favouriteColors, true, colorItem.getColorHex());
        } else {
            PaletteApplication.eventBus.post(getAppString(R.string.already_faved_color));
        }
    }

    /**
     * Same pattern as removeColorFromCollection, matching palettes by getId() with ==.
     * UpdateCollectionEvent is the extra event posted when something was removed.
     */
    public static void removePaletteFromCollection(PaletteItem paletteItem, long collectionId) {
        ArrayList<PaletteCollection> list = loadPaletteCollections(true);
        boolean removed = false;
        for (PaletteCollection collection : list) {
            if (collection.getId() == collectionId) {
                List<PaletteItem> palettes = collection.getItems();
                for (PaletteItem palette : palettes) {
                    if (palette.getId() == paletteItem.getId()) {
                        // As in removeColorFromCollection, the break right after remove stops the
                        // iteration before the iterator sees the change.
                        palettes.remove(palette);
                        collection.setItems(palettes);
                        PaletteApplication.eventBus.post(new ShowMessageEvent(
                                getAppFormattedString(
                                        R.string.palette_removed_from_collection,
                                        collection.getName()
                                )));
                        removed = true;
                        break;
                    }
                }
            }
        }
        savePaletteCollections(list, false, "", false, false);

        if (removed) {
            PaletteApplication.eventBus.post(new PaletteCollectionsEvent(list));
            PaletteApplication.eventBus.post(new UpdateCollectionEvent());
        }
    }

    /**
     * Performs no duplicate check. The list is inserted at the front as given and stays unpadded
     * until the next forced loadFavouritePalettes pads and resaves it. The same list object is
     * stored, so later changes the caller makes to it show in the cache.
     */
    public static void addFavouritePalette(List<Palette.Swatch> imageSwatches) {
        if (favouritePalettes == null) {
            favouritePalettes = loadFavouritePalettes(true);
        }
        favouritePalettes.add(0, imageSwatches);
        saveFavouritePalettes(favouritePalettes, true, true);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public static void saveBoolean(String key, boolean val) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        preferencesEditor.putBoolean(key, val);
        preferencesEditor.apply();
    }

    /**
     * The new collection's id is the current time in milliseconds; find, rename and delete later
     * match on this id. It goes to the front with an empty color list, and added=true selects the
     * created message, with "" as its name.
     */
    public static void createColorCollection(String collectionName) {
        if (colorCollections == null) {
            colorCollections = loadColorCollections(true);
        }
        colorCollections.add(
                0,
                new ColorCollection(System.currentTimeMillis(), collectionName, new ArrayList<>())
        );

        saveColorCollections(
                colorCollections,
                true,
                "",
                false,
                true
        );

        // A second ColorCollectionsEvent after the one the save posts on success; this one goes
        // out even if the commit failed.
        PaletteApplication.eventBus.post(new ColorCollectionsEvent(colorCollections));
    }

    /**
     * Serialises the whole list and writes it with commit(), which blocks until stored and reports
     * success. When showMsg is set, the message is the created text if added, else the updated
     * text if isRenaming, else the delete text, with collectionName passed along. Nothing is
     * posted if commit returns false.
     */
    public static void saveColorCollections(ArrayList<ColorCollection> collections,
                                            boolean added, String collectionName, boolean isRenaming,
                                            boolean showMsg) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        String json = new Gson().toJson(collections);
        preferencesEditor.putString("color_collections", json);
        if (preferencesEditor.commit()) {
            if (showMsg) {
                PaletteApplication.eventBus.post(new ShowMessageEvent(added
                                                                      ? getAppString(R.string.created_new_color_collection)
                                                                      : isRenaming
                                                                        ? getAppString(R.string.updated_color_collection)
                                                                        : getAppString(R.string.delete_color_collection),
                                                                      collectionName
                ));
            }
            PaletteApplication.eventBus.post(new ColorCollectionsEvent(collections));
        }
    }

    /**
     * Mirror of createColorCollection for palette collections, again using the time in
     * milliseconds as the id.
     */
    public static void createPaletteCollection(String collectionName) {
        if (paletteCollections == null) {
            paletteCollections = loadPaletteCollections(true);
        }
        paletteCollections.add(
                0,
                new PaletteCollection(System.currentTimeMillis(), collectionName, new ArrayList<>())
        );

        savePaletteCollections(
                paletteCollections,
                true,
                "",
                false,
                true
        );

        PaletteApplication.eventBus.post(new PaletteCollectionsEvent(paletteCollections));
    }

    /**
     * After a successful commit, a message is always posted, with the added or removed text chosen
     * by added and colorHex passed along. A FavouriteColorsEvent carrying the same list follows.
     */
    public static void saveFavouriteColors(
            ArrayList<ColorItem> favouriteColors, boolean added, String colorHex
    ) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        String json = new Gson().toJson(favouriteColors);
        preferencesEditor.putString("favourite_colors", json);
        if (preferencesEditor.commit()) {
            PaletteApplication.eventBus.post(new ShowMessageEvent(
                    added ? getAppString(R.string.added_to_favourite_colors)
                          : getAppString(R.string.removed_from_favourite_colors), colorHex));
            PaletteApplication.eventBus.post(new FavouriteColorsEvent(favouriteColors));
        }
    }

    /**
     * Uses containsPaletteItem, so a palette counts as present when its swatch list equals one
     * already there, whatever its id. The added and already-there messages carry a null hex, with
     * true or false as the third argument. The list is saved without a save message in both cases.
     */
    public static void addPaletteToCollection(PaletteItem paletteItem, long collectionId) {
        boolean added = false;
        ArrayList<PaletteCollection> list = loadPaletteCollections(true);
        for (PaletteCollection collection : list) {
            //find collection from list
            if (collection.getId() == collectionId) {
                List<PaletteItem> targetPalettes = collection.getItems();
                if (!containsPaletteItem(targetPalettes, paletteItem)) {
                    targetPalettes.add(0, paletteItem);
                    collection.setItems(targetPalettes);
                    PaletteApplication.eventBus.post(new ShowMessageEvent(
                            getAppFormattedString(
                                    R.string.palette_added_to_collection,
                                    collection.getName()
                            ),
                            null,
                            true
                    ));
                    added = true;
                    break;
                } else {
                    PaletteApplication.eventBus.post(new ShowMessageEvent(
                            getAppFormattedString(
                                    R.string.palette_already_added_to_that_collection,
                                    collection.getName()
                            ),
                            null,
                            false
                    ));
                    break;
                }
            }
        }
        savePaletteCollections(list, false, "", false, false);

        if (added) {
            PaletteApplication.eventBus.post(new PaletteCollectionsEvent(list));
        }
    }

    /**
     * On a successful commit, posts the message as a plain String rather than a ShowMessageEvent,
     * then a FavouriteImagesEvent with the list.
     */
    public static void saveFavouriteImages(
            ArrayList<PendingItem> favouriteImages, boolean added
    ) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        String json = new Gson().toJson(favouriteImages);
        preferencesEditor.putString("favourite_images", json);
        if (preferencesEditor.commit()) {
            PaletteApplication.eventBus.post(getAppString(added
                                                          ? R.string.added_to_favourites
                                                          : R.string.removed_from_favourites));
            PaletteApplication.eventBus.post(new FavouriteImagesEvent(favouriteImages));
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true. From API 23 on,
     * when WRITE_EXTERNAL_STORAGE is not granted, it starts a request with code 1001 and returns
     * false; the outcome arrives later in the Activity's onRequestPermissionsResult. context must
     * be an Activity, since it is cast for the request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasStoragePermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage Permissions
            final int REQUEST_EXTERNAL_STORAGE = 1001;
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request, so the rationale check does not change what
                // happens.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(
                            (Activity) context, PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(
                            (Activity) context,
                            PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Private, so palette writes go through addFavouritePalette, removeFavouritePalette or the
     * padding in loadFavouritePalettes. The message passes "#ffffff" as its hex. The
     * FavouritePalettesEvent is posted on every successful commit, whether or not a message is
     * shown.
     */
    private static void saveFavouritePalettes(
            ArrayList<List<Palette.Swatch>> favouritePalettes, boolean added, boolean showMsg
    ) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        String json = new Gson().toJson(favouritePalettes);
        preferencesEditor.putString("favourite_palettes", json);
        if (preferencesEditor.commit()) {
            if (showMsg) {
                PaletteApplication.eventBus.post(new ShowMessageEvent(added
                                                                      ? getAppString(R.string.added_to_favourite_palettes)
                                                                      : getAppString(R.string.removed_from_favourite_palettes),
                                                                      "#ffffff"
                ));
            }
            PaletteApplication.eventBus.post(new FavouritePalettesEvent(favouritePalettes));
        }
    }

    /**
     * Returns true below API 23, or when both CAMERA and WRITE_EXTERNAL_STORAGE are granted.
     * Otherwise it asks for both at once with code 1001 and returns false. Only storage is checked
     * for a rationale, and context must be an Activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasCameraAndStoragePermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Camera and storage permissions
            final int REQUEST_EXTERNAL_STORAGE = 1001;
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(
                            (Activity) context, PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                } else {
                    // REQUEST_EXTERNAL_STORAGE is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                    ActivityCompat.requestPermissions(
                            (Activity) context, PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static void saveLongPref(String key, long val) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        preferencesEditor.putLong(key, val);
        preferencesEditor.apply();
    }

    /**
     * Each channel is masked out of the low 24 bits, so alpha is ignored, then scaled to 0..1. K
     * is 1 minus the brightest channel. C, M and Y are what is left of each channel's complement
     * after K, divided by 1 - K. Example: 0xFF8000 gives r=1, g=128/255, b=0, hence k=0, c=0,
     * m≈0.498, y=1.
     */
    public static float[] convertRgbToCmyk(int color) {
        float red = ((0xFF0000 & color) >> 16) / 255f;
        float green = ((0x00FF00 & color) >> 8) / 255f;
        float blue = (0x0000FF & color) / 255f;
        float c, m, y;
        float k = Math.min(1 - red, Math.min(1 - green, 1 - blue));
        // Pure black gives k=1, which would put 0 in the divisor, so c, m and y are set straight
        // to 1.
        c = k != 1 ? (1 - red - k) / (1 - k) : 1;
        m = k != 1 ? (1 - green - k) / (1 - k) : 1;
        y = k != 1 ? (1 - blue - k) / (1 - k) : 1;
        Log.d("PaletteUtils", "convertRGBtoCMYK: " + c + ", " + m + ", " + y + ", " + k);
        return new float[]{c, m, y, k};
    }

    /**
     * Writes with apply() under PALETTE_OPENED_COUNT_KEY, and loadPaletteOpenedCount reads the
     * value back into PaletteApplication.
     */
    public static void savePaletteOpenedCount(int paletteOpenedCount) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        preferencesEditor.putInt(PALETTE_OPENED_COUNT_KEY, paletteOpenedCount);
        preferencesEditor.apply();
    }

    /**
     * Same flow as saveColorCollections, under palette_collections. commit() comes first, then the
     * optional message (created, updated or removed text, chosen by added and isRenaming), then a
     * PaletteCollectionsEvent, and all of these happen only when commit returns true.
     */
    public static void savePaletteCollections(
            ArrayList<PaletteCollection> collections, boolean added,
            String collectionName, boolean isRenaming, boolean showMsg
    ) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        String json = new Gson().toJson(collections);
        preferencesEditor.putString("palette_collections", json);
        if (preferencesEditor.commit()) {
            if (showMsg) {
                PaletteApplication.eventBus.post(new ShowMessageEvent(added
                                                                      ? getAppString(R.string.created_new_palette_collection)
                                                                      : isRenaming
                                                                        ? getAppString(R.string.updated_palette_collection)
                                                                        : getAppString(R.string.removed_palette_collection),
                                                                      collectionName
                ));
            }
            PaletteApplication.eventBus.post(new PaletteCollectionsEvent(collections));
        }
    }

    /**
     * Removes the first cached collection with c's id; the break right after remove ends the loop
     * before the iterator is used again. added=false and isRenaming=false make the save show the
     * delete message. When no id matches, the list is saved unchanged and that message still
     * shows.
     */
    public static void deleteColorCollection(ColorCollection c) {
        if (colorCollections == null) {
            colorCollections = loadColorCollections(true);
        }
        for (ColorCollection collection : colorCollections) {
            if (collection.getId() == c.getId()) {
                colorCollections.remove(collection);
                break;
            }
        }
        saveColorCollections(colorCollections, false, "", false, true);
        PaletteApplication.eventBus.post(new ColorCollectionsEvent(colorCollections));
    }

    public static void saveBooleanPreference(String key, boolean val) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        preferencesEditor.putBoolean(key, val);
        preferencesEditor.apply();
    }

    /**
     * Palette-collection counterpart of deleteColorCollection, matching by getId() with ==.
     */
    public static void deletePaletteCollection(PaletteCollection paletteCollection) {
        if (paletteCollections == null) {
            paletteCollections = loadPaletteCollections(true);
        }
        for (PaletteCollection collection : paletteCollections) {
            if (collection.getId() == paletteCollection.getId()) {
                paletteCollections.remove(collection);
                break;
            }
        }
        savePaletteCollections(paletteCollections, false, "", false, true);
        PaletteApplication.eventBus.post(new PaletteCollectionsEvent(paletteCollections));
    }

    public static void saveIntPref(String key, int val) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        if (preferencesEditor == null) {
            preferencesEditor = preferences.edit();
        }
        preferencesEditor.putInt(key, val);
        preferencesEditor.apply();
    }

    /**
     * Same two-step open as rateApp, but for the developer page named by the developer_name
     * resource; the web fallback is again not inside a try.
     */
    public static void openDeveloperPage(Context context) {
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://developer?id=" + PaletteApplication.getContext()
                            .getString(R.string.developer_name))
            ));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=" + PaletteApplication.getContext()
                                    .getString(R.string.developer_name))
                    ));
        }
    }

    /**
     * Copies the elements into the existing backup list instead of keeping the caller's list.
     * Later adds or removes on the caller's list therefore leave the backup as it is, though the
     * elements themselves are shared.
     */
    public static void setFavouriteImagesBackup(ArrayList<PendingItem> favouriteImagesBackup) {
        PaletteUtils.favouriteImagesBackup.clear();
        PaletteUtils.favouriteImagesBackup.addAll(favouriteImagesBackup);
    }

    /**
     * Keeps at most one decimal, drops a trailing zero, and RoundingMode.UP rounds away from zero.
     * For example, 12.34 gives "12.4", 7.0 gives "7" and -3.21 gives "-3.3". The separator comes
     * from the default locale, so some locales print "12,4".
     */
    public static String formatFloat(float f) {
        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.UP);
        return df.format(f);
    }

    public static void setPendingIndex(int pendingIndex) {
        PaletteUtils.pendingIndex = pendingIndex;
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Shares the share_text string followed by the store link for this package.
     * FLAG_ACTIVITY_NEW_TASK lets the call start from a non-Activity context. No chooser is built
     * and no ActivityNotFoundException is caught.
     */
    public static void shareApp(Context context) {
        Intent sharingIntent = new Intent();

        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                PaletteApplication.getAppContext().getString(R.string.share_text)
                + " https://play.google.com/store/apps/details?id=" + PaletteApplication.getAppContext()
                        .getPackageName()
        );
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sharingIntent);
    }

    public static boolean readBooleanPreference(String key, boolean defaultValue) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Same intent as shareApp, but with text supplied by the caller.
     */
    public static void shareText(Context c, String text) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(sharingIntent);
    }

    /**
     * Returns the first item of the primary clip as text when the clip is described as plain text.
     * When there is no clip, the clip is another type, or its text is empty, it returns "" rather
     * than null.
     */
    public static String getClipboardText(Context context) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        String pasteData = null;
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item item;
            if (clip.getDescription()
                    .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                item = clip.getItemAt(0);
                // Gets the clipboard as text.
                pasteData = item.getText()
                        .toString();
            }
        }
        if (pasteData == null || TextUtils.isEmpty(pasteData)) {
            pasteData = "";
        }
        return pasteData;
    }

    /**
     * Reloads on every call, which also replaces the colorCollections cache.
     */
    public static int getColorCollectionCount() {
        return loadColorCollections(true).size();
    }

    /**
     * Same as findPaletteCollection for color collections: a fresh load, then the first id match,
     * or null.
     */
    public static ColorCollection findColorCollection(long collectionId) {
        for (ColorCollection collection : loadColorCollections(true)) {
            if (collection.getId() == collectionId) {
                return collection;
            }
        }
        return null;
    }

    /**
     * Same load pattern under color_collections, with "[]" when absent; a parse error is not
     * caught.
     */
    public static ArrayList<ColorCollection> loadColorCollections(boolean forceReload) {
        if (colorCollections == null || forceReload) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        PaletteApplication.getContext()
                );
            }
            if (preferencesEditor == null) {
                preferencesEditor = preferences.edit();
            }
            String pref = preferences.getString("color_collections", new ArrayList<>().toString());
            Gson gson = new Gson();
            Type type = new TypeToken<List<ColorCollection>>() {
            }.getType();
            colorCollections = gson.fromJson(pref, type);
        }
        return colorCollections;
    }

    /**
     * Does nothing for a null context. The positive button posts a ProEvent and the neutral one a
     * ShowRewardedAdEvent, each after dismissing the dialog. Cancelling the dialog posts no event.
     */
    public static void showUnlockProDialog(Context context) {
        if (context == null) {
            return;
        }
        MaterialDialog dialog = new MaterialDialog.Builder(context).title(R.string.unlock_pro_feat_d_title)
                .customView(R.layout.mt_dlg_unlock_pro_feat, true)
                .positiveText(R.string.upgrade_now)
                .onPositive((dialog1, which) -> onUpgradeClicked(dialog1, which))
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .neutralText(R.string.unlock_with_ad)
                .onNeutral((dialog12, which) -> onWatchAdClicked(dialog12, which))
                .build();
        // getWindow() can be null, so the animation style is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow()
                    .getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        }

        dialog.show();
    }

    /**
     * With incHashtagWhCopy on, or never set, the hex comes back unchanged. With it off, every '#'
     * is removed, so "#FF8800" becomes "FF8800".
     */
    public static String stripHashtagIfNeeded(String colorHex) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    PaletteApplication.getContext()
            );
        }
        boolean inc = preferences.getBoolean("incHashtagWhCopy", true);
        return inc ? colorHex : colorHex.replace("#", "");
    }

    /**
     * Scales each CMYK part to a percentage and rounds it with formatFloat. Example: 0xFF8000
     * gives 0, 0.498, 1 and 0, printed as "0, 49.9, 100, 0", and black prints "100, 100, 100,
     * 100".
     */
    public static String formatCmyk(int color) {
        float[] colorCmykValues = convertRgbToCmyk(color);
        colorCmykValues[0] = colorCmykValues[0] * 100;
        colorCmykValues[1] = colorCmykValues[1] * 100;
        colorCmykValues[2] = colorCmykValues[2] * 100;
        colorCmykValues[3] = colorCmykValues[3] * 100;
        return formatFloat(colorCmykValues[0]) + ", " + formatFloat(colorCmykValues[1]) + ", " + formatFloat(
                colorCmykValues[2]) + ", " + formatFloat(colorCmykValues[3]);
    }

    /**
     * Same load pattern as loadFavouriteImages, logging the raw text to Crashlytics first. There
     * is no try block, so a parse error reaches the caller.
     */
    public static ArrayList<ColorItem> loadFavouriteColors(boolean forceReload) {
        if (favouriteColors == null || forceReload) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        PaletteApplication.getContext()
                );
            }
            if (preferencesEditor == null) {
                preferencesEditor = preferences.edit();
            }
            String pref = preferences.getString("favourite_colors", new ArrayList<>().toString());
            Gson gson = new Gson();
            Type type = new TypeToken<List<ColorItem>>() {
            }.getType();
            FirebaseCrashlytics.getInstance().log("fetching_favs: colors " + pref);
            favouriteColors = gson.fromJson(pref, type);
        }
        return favouriteColors;
    }

    /**
     * ColorUtils.RGBToHSL gives hue in degrees and saturation and lightness from 0 to 1, and the
     * last two are scaled to percentages. Example: 0xFF8000 has hue 60 × 128/255 ≈ 30.12 and
     * prints "30.2, 100, 50".
     */
    public static String formatHsl(int colorInt) {
        int r = Color.red(colorInt);
        int g = Color.green(colorInt);
        int b = Color.blue(colorInt);

        float[] hslValues = new float[3];
        ColorUtils.RGBToHSL(r, g, b, hslValues);

        hslValues[1] = hslValues[1] * 100;
        hslValues[2] = hslValues[2] * 100;
        return formatFloat(hslValues[0]) + ", " + formatFloat(hslValues[1]) + ", " + formatFloat(
                hslValues[2]);
    }

    /**
     * Only cancels; the toast and its views stay for reuse by the next show call.
     */
    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public String ensureHttpPrefix(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Builds the toast on the first call for this instance. The layout is inflated with the given
     * context, the Toast uses the application context, and it sits 60 dp up from the bottom. Later
     * calls reuse the same view and only update the color, text and duration.
     */
    public void showToast(Context context, String msg, String hex, boolean showColor) {
        if (toast == null) {

            // Inflate the layout into a view and configure it the way you like
            toastView =
                    LayoutInflater.from(context)
                            .inflate(R.layout.material_toast, null);
            circleView = toastView.findViewById(R.id.circle);
            toastActionText = (TextView) toastView.findViewById(R.id.toast_action_view_text);

            toast = new Toast(PaletteApplication.getContext());
            toast.setGravity(
                    Gravity.BOTTOM,
                    0,
                    DimensionUtils.dpToPx(context, 60)
            );
        }
        if (showColor) {
            circleView.setVisibility(View.VISIBLE);
            // When showColor is true, hex must be a color Color.parseColor accepts. Otherwise it
            // throws IllegalArgumentException, which is not caught here.
            circleView.setBackgroundColor(Color.parseColor(hex));
        } else {
            circleView.setVisibility(View.GONE);
        }

        // Long here, short in showToastWithIcon; because both reuse one Toast, each call sets its
        // own duration.
        toast.setDuration(Toast.LENGTH_LONG);
        toastActionText.setText(msg);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Uses the same shared toast as showToast, plus a check-mark view. If showToast built the
     * toast first, checkCircleView was never looked up and stays null, which the null check below
     * handles.
     */
    public void showToastWithIcon(
            Context context, String msg, String toastHex, boolean showColor,
            boolean showCheckMark
    ) {
        if (toast == null) {
            // Inflate the layout into a view and configure it the way you like
            toastView =
                    LayoutInflater.from(context)
                            .inflate(R.layout.material_toast, null);
            circleView = toastView.findViewById(R.id.circle);
            checkCircleView = toastView.findViewById(R.id.check_circle_ok);
            toastActionText = (TextView) toastView.findViewById(R.id.toast_action_view_text);

            toast = new Toast(PaletteApplication.getContext());
            toast.setGravity(
                    Gravity.BOTTOM,
                    0,
                    DimensionUtils.dpToPx(context, 60)
            );
        }
        // A null hex hides the circle. If parsing fails, the exception is printed and the circle
        // keeps the visibility left by the previous call, since setVisibility comes after the
        // parse.
        if (showColor && toastHex != null) {
            try {
                circleView.setBackgroundColor(Color.parseColor(toastHex));
                circleView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            circleView.setVisibility(View.GONE);
        }
        if (checkCircleView != null) {
            checkCircleView.setVisibility(showCheckMark ? View.VISIBLE : View.GONE);
        }


        toast.setDuration(Toast.LENGTH_SHORT);
        toastActionText.setText(msg);
        toast.setView(toastView);
        toast.show();
    }

    public void showToastResource(Context context, int stringResId) {
        // showColor is false, so the hex argument is never parsed.
        showToastWithIcon(context, context.getString(stringResId), "", false, true);
    }

    /**
     * Uses the Context passed to the constructor, not an argument, and a standard Toast rather
     * than the custom view.
     */
    public void showShortToast(String text) {
        Toast.makeText(
                context,
                text,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Returns the index of the first cached palette whose toString equals the given list's, or -1.
     * Equal text needs the same length and the same swatch descriptions in the same order, so an
     * unpadded list does not match its padded stored form.
     */
    public int indexOfPalette(List<Palette.Swatch> swatches) {
        if (favouritePalettes == null) {
            favouritePalettes = loadFavouritePalettes(true);
        }
        for (int i = 0; i < favouritePalettes.size(); i++) {
            if (swatches.toString().equals(favouritePalettes.get(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Width asked of the feed for a photo shown across the screen: the screen width, at most the
     * 1080 that the feed's URLs carry.
     */
    public static int getImageWidth(int widthPixels) {
        // Example: a 1440-pixel-wide screen asks for 1080, and a 720-pixel one for 720.
        return Math.min(widthPixels, 1080);
    }

    public static int identity(int value) {
        return value;
    }

}
