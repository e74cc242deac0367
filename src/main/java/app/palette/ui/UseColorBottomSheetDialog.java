/*
 * Presents one color in a bottom sheet as hex, RGB, HSV, HSL, Lab and CMYK, where tapping a value
 * copies it and long-pressing shares it. It also offers collection add and remove, a favorite
 * toggle and tints and shades. Arguments packed by newInstance are read in onCreateView, which
 * then formats the color and wires every listener. The include-hashtag preference lives in default
 * shared preferences and is reloaded in onCreateView, in onResume and on each HashtagToggledEvent
 * from the app event bus, which the sheet joins in onStart and leaves in onStop. Showing and
 * dismissing the sheet post events that hide and then restore the banner ad.
 */
package app.palette.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cyralin.palette.databinding.UseColorBottomSheetLayoutBinding;
import app.collections.AddColorToCollectionBottomSheet;
import app.palette.util.HashtagToggledEvent;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.ShowBannerAdEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

import app.palette.model.ColorItem;

import org.greenrobot.eventbus.Subscribe;

public class UseColorBottomSheetDialog extends BottomSheetDialogFragment {

    private UseColorBottomSheetLayoutBinding binding;

    /**
     * Color as an int, set from the swatch RGB or parsed from the hex argument; it drives every
     * formatted value and action.
     */
    private int colorValue;
    /**
     * Overwritten in onCreateView with the value formatted from colorValue, so the hex argument
     * matters only through colorValue.
     */
    private String hexCode;
    private boolean useRgbFromSwatch = false;
    private boolean includeHashtag = true;
    private PaletteUtils helper;
    private int source;
    /**
     * Used only by removeFromCollection, whose button is visible only when source is 103.
     */
    private long collectionId;
    public static String FROM_KEY = "from";
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    /**
     * Packs the arguments into the fragment's Bundle so they survive fragment recreation;
     * readArguments reads them back under the same keys.
     */
    public static UseColorBottomSheetDialog newInstance(int rgb, String hexCode, int from, long collectionId, boolean useRgbFromSwatch) {
        Bundle args = new Bundle();
        args.putInt("rgb_from_swatch", rgb);
        args.putString("hex code", hexCode);
        args.putInt(FROM_KEY, from);
        args.putLong("collection_id", collectionId);
        args.putBoolean("use_rgb_from_swatch", useRgbFromSwatch);
        UseColorBottomSheetDialog fragment = new UseColorBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The text passes through PaletteUtils.stripHashtagIfNeeded before reaching the clipboard and
     * toast, and an attached activity is needed for both.
     */
    private void copyToClipboard(String hex) {
        hex = PaletteUtils.stripHashtagIfNeeded(hex);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("color", hex);
        clipboard.setPrimaryClip(clip);
        helper.showToastWithIcon(getActivity(), getActivity().getString(R.string.color_copied), hex, false, false);
    }

    /**
     * A non-null hex argument wins over the swatch RGB because it is read second. Parsing drops
     * every # and reads base 16, so #336699 gives 0x336699, an int whose alpha byte is zero. A
     * value above 7FFFFFFF, such as eight digits starting with FF, throws NumberFormatException.
     * With neither argument set, colorValue stays 0.
     */
    private void readArguments() {
        source = getArguments().getInt(FROM_KEY);
        collectionId = getArguments().getLong("collection_id");
        useRgbFromSwatch = getArguments().getBoolean("use_rgb_from_swatch");
        if(useRgbFromSwatch) {
            colorValue = getArguments().getInt("rgb_from_swatch");
        }
        if(getArguments().getString("hex code")!=null) {
            hexCode = getArguments().getString("hex code");
            colorValue = Integer.parseInt(getArguments().getString("hex code").replace("#", ""), 16);
        }
        // copyToClipboard depends on helper, so no copy can run before this method.
        helper = new PaletteUtils(getActivity());
    }

    /**
     * Fetches the default preferences on first use, falls back to true when the key is absent and
     * syncs the switch; binding must already be inflated.
     */
    private void loadIncludeHashtag() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        includeHashtag = prefs.getBoolean("incHashtagWhCopy", true);
        binding.incHashtagSwitch.setChecked(includeHashtag);
    }

    /**
     * commit writes synchronously, and the field is updated only if the write succeeded; the
     * editor is cached and reused across calls.
     */
    private void saveIncludeHashtag(boolean val) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        prefsEditor.putBoolean("incHashtagWhCopy", val);
        if (prefsEditor.commit()) {
            includeHashtag = val;
        }
    }

    private void onHashtagClick(View v) {
        toggleHashtagSetting();
    }

    /**
     * The lock shows open for pro users or when tints and shades are unlocked, and closed
     * otherwise; onTintsClick applies the same test.
     */
    private void updateLockIcon() {
        if (PaletteUtils.isProUser()) {
            binding.generateLockIcon.setImageResource(R.drawable.ic_baseline_lock_open_24);
        } else if (!PaletteUtils.isTintsAndShadesUnlocked()) {
            binding.generateLockIcon.setImageResource(R.drawable.ic_baseline_lock_24);
        } else {
            binding.generateLockIcon.setImageResource(R.drawable.ic_baseline_lock_open_24);
        }
    }

    /**
     * Passes colorValue with no hex string, so the tints sheet works from the int; users without
     * access get the unlock dialog instead.
     */
    private void onTintsClick(View v) {
        if (PaletteUtils.isProUser() || PaletteUtils.isTintsAndShadesUnlocked()) {
            ColorTintsShadesBottomSheetDialog.newInstance(colorValue, null, 101, -1L, true).show(getActivity().getSupportFragmentManager(), "ColorTintsShadesBSD");
        } else {
            PaletteUtils.showUnlockProDialog(getActivity());
        }
    }

    /**
     * Dismisses this sheet before showing the collection picker, which receives the formatted
     * color in a ColorItem with id 0 and the current milliseconds as its string timestamp.
     */
    private void addToCollection(View v) {
        Log.d("UsePaletteBottomSheetDi", "UseColorBottomSheetDialog: add color to collection");
        PaletteUtils.logCustomEvent(getActivity(), "add_to_collection", "UseColorBottomSheetDialog");
        dismiss();
        AddColorToCollectionBottomSheet addColorToCollectionBottomSheet = new AddColorToCollectionBottomSheet(getActivity(), false, new ColorItem(0, PaletteUtils.formatHex(colorValue), String.valueOf(System.currentTimeMillis())));
        addColorToCollectionBottomSheet.show();
    }


    private void copyHexText(View v) {
        copyToClipboard(hexCode);
    }

    /**
     * Returning true consumes the long press so the matching click listener, which would copy,
     * does not also fire.
     */
    private boolean shareHexText(View v) {
        PaletteUtils.shareText(getActivity(), hexCode);
        return true;
    }

    /**
     * The hex field holds hexCode with # removed, so this copies digits only, before any
     * preference-based stripping.
     */
    private void copyHexNoHash(View v) {
        copyToClipboard(binding.hexColor.getText().toString());
    }

    private boolean shareHexNoHash(View v) {
        PaletteUtils.shareText(getActivity(), binding.hexColor.getText().toString());
        return true;
    }

    private void copyRgbText(View v) {
        copyToClipboard(binding.rgbColor.getText().toString());
    }

    private boolean shareRgbText(View v) {
        PaletteUtils.shareText(getActivity(), binding.rgbColor.getText().toString());
        return true;
    }

    private void copyHsbText(View v) {
        copyToClipboard(binding.hsvColor.getText().toString());
    }

    private boolean shareHsbText(View v) {
        PaletteUtils.shareText(getActivity(), binding.hsvColor.getText().toString());
        return true;
    }

    private void copyHslText(View v) {
        copyToClipboard(binding.hslColor.getText().toString());
    }

    private boolean shareHslText(View v) {
        PaletteUtils.shareText(getActivity(), binding.hslColor.getText().toString());
        return true;
    }

    private void copyLabText(View v) {
        copyToClipboard(binding.labColor.getText().toString());
    }

    private boolean shareLabText(View v) {
        PaletteUtils.shareText(getActivity(), binding.labColor.getText().toString());
        return true;
    }

    private void copyCmykText(View v) {
        copyToClipboard(binding.cmykColor.getText().toString());
    }

    private boolean shareCmykText(View v) {
        PaletteUtils.shareText(getActivity(), binding.cmykColor.getText().toString());
        return true;
    }

    /**
     * Removes by hex from collectionId, using a ColorItem that carries only the hex, then closes
     * the sheet.
     */
    private void removeFromCollection(View v) {
        Log.d("UsePaletteBottomSheetDi", "onCreateView: remove color from this collection");
        ColorItem color = new ColorItem();
        color.setHex(hexCode);
        PaletteUtils.removeColorFromCollection(color, collectionId);
        dismiss();
    }

    private void copyHexCode(View v) {
        copyToClipboard(hexCode);
    }

    private void shareHexCode(View v) {
        PaletteUtils.shareText(getActivity(), hexCode);
    }

    /**
     * Toggles and then dismisses, so the favorite label set in onCreateView never needs
     * refreshing.
     */
    private void onFavoriteClick(View v) {
        toggleFavorite(PaletteUtils.formatHex(colorValue));
        PaletteUtils.logCustomEvent(getActivity(), "toggle_fav", "UseColorBottomSheetDialog");
        dismiss();
    }

    private void toggleFavorite(String hex) {
        if (!PaletteUtils.isColorFavourite(hex)) {
            ColorItem colorItem = new ColorItem();
            colorItem.setHex(hex);
            PaletteUtils.addFavouriteColor(colorItem);
        } else {
            ColorItem colorItem = new ColorItem();
            colorItem.setHex(hex);
            PaletteUtils.removeFavouriteColor(colorItem);
        }
    }

    /**
     * Re-reading here picks up a hashtag preference or a pro or unlock state that changed since
     * the view was created.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadIncludeHashtag();
        updateLockIcon();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so the subscriber method receives
        // events only between these two calls.
        PaletteApplication.eventBus.register(this);
        PaletteApplication.eventBus.post(new HideBannerAdEvent());
    }

    @Override
    public void onStop() {
        PaletteApplication.eventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Posted before the superclass handles the dismissal, restoring the banner hidden in
        // onStart.
        PaletteApplication.eventBus.post(new ShowBannerAdEvent());
        super.onDismiss(dialog);
    }

    /**
     * Flips the field and the switch in one step, persists the new value, then posts an event so
     * every registered subscriber reloads; this sheet receives it too and re-reads the value just
     * saved.
     */
    public void toggleHashtagSetting() {
        binding.incHashtagSwitch.setChecked(includeHashtag = !includeHashtag);
        saveIncludeHashtag(includeHashtag);
        PaletteApplication.eventBus.post(new HashtagToggledEvent());
    }

    @Subscribe
    public void onIncHashtagWhCopySettingChangedEvent(HashtagToggledEvent event) {
        loadIncludeHashtag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = UseColorBottomSheetLayoutBinding.inflate(inflater, container, false);

        // read arguments from bundle
        readArguments();

        // show remove option if from == 103(which means user tapped on color in a collection)
        if (source == 103) {
            binding.useColorRemoveFromCollection.setVisibility(View.VISIBLE);
        } else {
            binding.useColorRemoveFromCollection.setVisibility(View.GONE);
        }

        // format colors in diff formats
        hexCode = PaletteUtils.formatHex(colorValue);
        // hexCode was just rebuilt from colorValue, so the card color and all formatted text
        // derive from the same int.
        binding.cardViewColor.setCardBackgroundColor(Color.parseColor(hexCode));
        binding.cardViewColor.setOnClickListener(this::copyHexText);
        binding.cardViewColor.setOnLongClickListener(this::shareHexText);

        binding.hexColor.setText(hexCode.replace("#", ""));
        binding.hexColorLayout.setOnClickListener(this::copyHexNoHash);
        binding.hexColorLayout.setOnLongClickListener(this::shareHexNoHash);

        binding.rgbColor.setText(PaletteUtils.formatRgb(colorValue));
        binding.rgbColorLayout.setOnClickListener(this::copyRgbText);
        binding.rgbColorLayout.setOnLongClickListener(this::shareRgbText);

        binding.hsvColor.setText(PaletteUtils.formatHsvColor(colorValue));
        binding.hsvColorLayout.setOnClickListener(this::copyHsbText);
        binding.hsvColorLayout.setOnLongClickListener(this::shareHsbText);

        binding.hslColor.setText(PaletteUtils.formatHsl(colorValue));
        binding.hslColorLayout.setOnClickListener(this::copyHslText);
        binding.hslColorLayout.setOnLongClickListener(this::shareHslText);

        binding.labColor.setText(PaletteUtils.formatLab(colorValue));
        binding.labColorLayout.setOnClickListener(this::copyLabText);
        binding.labColorLayout.setOnLongClickListener(this::shareLabText);

        binding.cmykColor.setText(PaletteUtils.formatCmyk(colorValue));
        binding.cmykColorLayout.setOnClickListener(this::copyCmykText);
        binding.cmykColorLayout.setOnLongClickListener(this::shareCmykText);

        // toggle whether the hashtag is included when copying
        binding.incHashtagLayout.setOnClickListener(this::onHashtagClick);

        // Access is checked at tap time rather than here, so the button is wired for every user.
        binding.generateTintsNShades.setOnClickListener(this::onTintsClick);

        binding.useColorAddToCollection.setOnClickListener(this::addToCollection);
        binding.useColorRemoveFromCollection.setOnClickListener(this::removeFromCollection);
        binding.useColorCopyHex.setOnClickListener(this::copyHexCode);
        binding.useColorShareHex.setOnClickListener(this::shareHexCode);
        // Label and icon follow the favorite state at view creation.
        binding.useColorToggleFav.setText(PaletteUtils.isColorFavourite(hexCode) ? R.string.unfav_color : R.string.fav_color);
        binding.useColorToggleFav.setCompoundDrawablesWithIntrinsicBounds(PaletteUtils.isColorFavourite(hexCode) ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24, 0, 0, 0);
        binding.useColorToggleFav.setOnClickListener(this::onFavoriteClick);
        // Runs after inflation so the switch matches the stored preference before the view is
        // returned.
        loadIncludeHashtag();
        return binding.getRoot();
    }
}
