/*
 * Gives typed, non-null access to the 24 child views of the use-colour bottom sheet and to its
 * scroll root. inflate builds the view tree, attaches it if asked and passes it to bind. bind
 * looks up each child by id, stops at the first one that is absent, and otherwise hands them all
 * to the private constructor. Every field is final and set once, so a binding stays tied to one
 * view tree for its whole life, and a re-inflated layout needs a new binding.
 */
package cyralin.palette.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import views.ViewFinder;
import cyralin.palette.R;

/**
 * Holds typed references to the children of use_color_bottom_sheet_layout. Instances come only
 * from bind or inflate, so every public field is non-null once construction succeeds.
 */
public final class UseColorBottomSheetLayoutBinding {

    /**
     * This is the inflated root itself. bind casts it, so the layout's top-level view must be a
     * NestedScrollView or binding fails with ClassCastException.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Field names do not always follow the view ids. cmykColorLayout is cmyk_color_ly,
     * generateLockIcon is iv_generate_tints_n_shades_lock, and useColorRemoveFromCollection is
     * use_color_remove_from_this_collection. Search bind by id, not by field name.
     */
    @NonNull
    public final CardView cardViewColor;

    /**
     * Fields, constructor parameters and the lookups in bind all follow the alphabetical order of
     * the view ids, from card_view_color to use_color_toggle_fav; keeping that order shows where a
     * new view belongs in all three lists.
     */
    @NonNull
    public final TextView cmykColor;

    @NonNull
    public final LinearLayout cmykColorLayout;

    @NonNull
    public final TextView generateTintsNShades;

    @NonNull
    public final TextView hexCode;

    @NonNull
    public final TextView hexColor;

    @NonNull
    public final LinearLayout hexColorLayout;

    @NonNull
    public final TextView hslColor;

    @NonNull
    public final LinearLayout hslColorLayout;

    @NonNull
    public final TextView hsvColor;

    @NonNull
    public final LinearLayout hsvColorLayout;

    /**
     * The only RelativeLayout among the bound views, so changing the container type of
     * inc_hashtag_ly means changing this field and the cast in bind together.
     */
    @NonNull
    public final RelativeLayout incHashtagLayout;

    /**
     * Typed as SwitchCompat, so a view of any other class under inc_hashtag_switch fails the cast
     * in bind.
     */
    @NonNull
    public final SwitchCompat incHashtagSwitch;

    /**
     * Must be an AppCompatImageView or a subclass of it for the cast in bind to pass.
     */
    @NonNull
    public final AppCompatImageView generateLockIcon;

    @NonNull
    public final TextView labColor;

    @NonNull
    public final LinearLayout labColorLayout;

    @NonNull
    public final TextView rgbColor;

    @NonNull
    public final LinearLayout rgbColorLayout;

    @NonNull
    public final TextView subtitleIncHashtag;

    @NonNull
    public final TextView useColorAddToCollection;

    @NonNull
    public final TextView useColorCopyHex;

    @NonNull
    public final TextView useColorRemoveFromCollection;

    @NonNull
    public final TextView useColorShareHex;

    @NonNull
    public final TextView useColorToggleFav;

    /**
     * Private so that only bind can create a binding, after it has checked every view. Parameter
     * order is the contract with the call in bind. Many neighbours share a type, so two swapped
     * arguments still compile and wire the wrong view without any error.
     */
    private UseColorBottomSheetLayoutBinding(
        @NonNull NestedScrollView rootView,
        @NonNull CardView cardViewColor,
        @NonNull TextView cmykColor,
        @NonNull LinearLayout cmykColorLayout,
        @NonNull TextView generateTintsNShades,
        @NonNull TextView hexCode,
        @NonNull TextView hexColor,
        @NonNull LinearLayout hexColorLayout,
        @NonNull TextView hslColor,
        @NonNull LinearLayout hslColorLayout,
        @NonNull TextView hsvColor,
        @NonNull LinearLayout hsvColorLayout,
        @NonNull RelativeLayout incHashtagLayout,
        @NonNull SwitchCompat incHashtagSwitch,
        @NonNull AppCompatImageView generateLockIcon,
        @NonNull TextView labColor,
        @NonNull LinearLayout labColorLayout,
        @NonNull TextView rgbColor,
        @NonNull LinearLayout rgbColorLayout,
        @NonNull TextView subtitleIncHashtag,
        @NonNull TextView useColorAddToCollection,
        @NonNull TextView useColorCopyHex,
        @NonNull TextView useColorRemoveFromCollection,
        @NonNull TextView useColorShareHex,
        @NonNull TextView useColorToggleFav) {
        // Plain assignments with no checks; bind has already rejected every null.
        this.rootView = rootView;
        // There is one assignment for each final field, so leaving one out would leave that field
        // unassigned and the class would not compile.
        this.cardViewColor = cardViewColor;
        this.cmykColor = cmykColor;
        this.cmykColorLayout = cmykColorLayout;
        this.generateTintsNShades = generateTintsNShades;
        this.hexCode = hexCode;
        this.hexColor = hexColor;
        this.hexColorLayout = hexColorLayout;
        this.hslColor = hslColor;
        this.hslColorLayout = hslColorLayout;
        this.hsvColor = hsvColor;
        this.hsvColorLayout = hsvColorLayout;
        this.incHashtagLayout = incHashtagLayout;
        this.incHashtagSwitch = incHashtagSwitch;
        this.generateLockIcon = generateLockIcon;
        this.labColor = labColor;
        this.labColorLayout = labColorLayout;
        this.rgbColor = rgbColor;
        this.rgbColorLayout = rgbColorLayout;
        this.subtitleIncHashtag = subtitleIncHashtag;
        this.useColorAddToCollection = useColorAddToCollection;
        this.useColorCopyHex = useColorCopyHex;
        this.useColorRemoveFromCollection = useColorRemoveFromCollection;
        this.useColorShareHex = useColorShareHex;
        this.useColorToggleFav = useColorToggleFav;
    }

    /**
     * Returns the same view that was passed to bind. Attach or measure the sheet through this
     * view.
     */
    @NonNull
    public NestedScrollView getRoot() {
        // Typed as NestedScrollView, so callers can use its scrolling methods without a cast.
        return rootView;
    }

    /**
     * Inflates the layout and binds it. When attachToParent is true, parent must be non-null or
     * addView throws NullPointerException.
     */
    @NonNull
    public static UseColorBottomSheetLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent with attach set to false still lets parent build layout params
        // from the XML attributes. The inflater returns the layout root rather than parent, so
        // bind always receives the sheet's own root.
        View root = inflater.inflate(R.layout.use_color_bottom_sheet_layout, parent, false);
        // With attachToParent false the view comes back detached, and the caller must add it to a
        // hierarchy itself.
        if (attachToParent) {
            // addView keeps the layout params created during inflation.
            parent.addView(root);
        }
        // bind runs after addView, so when a child is missing the exception is thrown with root
        // already added to parent.
        return bind(root);
    }

    /**
     * Finds every required child under rootView and fails fast if any is absent. A null from
     * ViewFinder counts as missing. A view of the wrong class fails its cast with
     * ClassCastException instead of producing the message below.
     */
    @NonNull
    public static UseColorBottomSheetLayoutBinding bind(@NonNull View rootView) {
        // Looks up every child in turn; the id of the first missing one is reported.
        int id = R.id.card_view_color;
        // ViewFinder searches rootView itself and all its descendants, so if an id occurs twice,
        // the binding gets whichever match findViewById returns first. Casting null succeeds in
        // Java, which is why the null test after each cast still catches a missing view.
        CardView cardViewColor = (CardView) ViewFinder.findChildView(rootView, R.id.card_view_color);
        if (cardViewColor != null) {
            // Each id is set before its lookup, so on failure id names exactly the view that was
            // not found. A new required view needs another nested level that follows the same
            // pattern.
            id = R.id.cmyk_color;
            // Because lookups run in alphabetical order of id names, the view reported is the
            // alphabetically first one missing: with both hsl_color and lab_color absent, the
            // message names hsl_color.
            TextView cmykColor = (TextView) ViewFinder.findChildView(rootView, R.id.cmyk_color);
            if (cmykColor != null) {
                id = R.id.cmyk_color_ly;
                // Each view ending in _ly is looked up right after its matching text view only
                // because the two names sort next to each other.
                LinearLayout cmykColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.cmyk_color_ly);
                if (cmykColorLayout != null) {
                    id = R.id.generate_tints_n_shades;
                    // generate_tints_n_shades and its lock icon are far apart in lookup order
                    // because their ids sort apart; the icon comes after inc_hashtag_switch.
                    TextView generateTintsNShades = (TextView) ViewFinder.findChildView(rootView, R.id.generate_tints_n_shades);
                    if (generateTintsNShades != null) {
                        id = R.id.hex_code;
                        TextView hexCode = (TextView) ViewFinder.findChildView(rootView, R.id.hex_code);
                        if (hexCode != null) {
                            id = R.id.hex_color;
                            TextView hexColor = (TextView) ViewFinder.findChildView(rootView, R.id.hex_color);
                            if (hexColor != null) {
                                id = R.id.hex_color_ly;
                                LinearLayout hexColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.hex_color_ly);
                                // Each check is a nested if, so a failed lookup falls straight
                                // through to the throw after the closing braces and no later
                                // lookup runs.
                                if (hexColorLayout != null) {
                                    id = R.id.hsl_color;
                                    TextView hslColor = (TextView) ViewFinder.findChildView(rootView, R.id.hsl_color);
                                    if (hslColor != null) {
                                        id = R.id.hsl_color_ly;
                                        LinearLayout hslColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.hsl_color_ly);
                                        if (hslColorLayout != null) {
                                            id = R.id.hsv_color;
                                            TextView hsvColor = (TextView) ViewFinder.findChildView(rootView, R.id.hsv_color);
                                            if (hsvColor != null) {
                                                id = R.id.hsv_color_ly;
                                                LinearLayout hsvColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.hsv_color_ly);
                                                if (hsvColorLayout != null) {
                                                    id = R.id.inc_hashtag_ly;
                                                    RelativeLayout incHashtagLayout = (RelativeLayout) ViewFinder.findChildView(rootView, R.id.inc_hashtag_ly);
                                                    if (incHashtagLayout != null) {
                                                        id = R.id.inc_hashtag_switch;
                                                        SwitchCompat incHashtagSwitch = (SwitchCompat) ViewFinder.findChildView(rootView, R.id.inc_hashtag_switch);
                                                        if (incHashtagSwitch != null) {
                                                            id = R.id.iv_generate_tints_n_shades_lock;
                                                            AppCompatImageView generateLockIcon = (AppCompatImageView) ViewFinder.findChildView(rootView, R.id.iv_generate_tints_n_shades_lock);
                                                            if (generateLockIcon != null) {
                                                                id = R.id.lab_color;
                                                                TextView labColor = (TextView) ViewFinder.findChildView(rootView, R.id.lab_color);
                                                                if (labColor != null) {
                                                                    id = R.id.lab_color_ly;
                                                                    LinearLayout labColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.lab_color_ly);
                                                                    if (labColorLayout != null) {
                                                                        id = R.id.rgb_color;
                                                                        TextView rgbColor = (TextView) ViewFinder.findChildView(rootView, R.id.rgb_color);
                                                                        if (rgbColor != null) {
                                                                            id = R.id.rgb_color_ly;
                                                                            LinearLayout rgbColorLayout = (LinearLayout) ViewFinder.findChildView(rootView, R.id.rgb_color_ly);
                                                                            if (rgbColorLayout != null) {
                                                                                id = R.id.subtitle_inc_hashtag;
                                                                                TextView subtitleIncHashtag = (TextView) ViewFinder.findChildView(rootView, R.id.subtitle_inc_hashtag);
                                                                                if (subtitleIncHashtag != null) {
                                                                                    id = R.id.use_color_add_to_collection;
                                                                                    // The five use_color_ actions are checked last
                                                                                    // because their ids sort after subtitle_inc_hashtag,
                                                                                    // and all five are typed TextView.
                                                                                    TextView useColorAddToCollection = (TextView) ViewFinder.findChildView(rootView, R.id.use_color_add_to_collection);
                                                                                    if (useColorAddToCollection != null) {
                                                                                        id = R.id.use_color_copy_hex;
                                                                                        TextView useColorCopyHex = (TextView) ViewFinder.findChildView(rootView, R.id.use_color_copy_hex);
                                                                                        if (useColorCopyHex != null) {
                                                                                            id = R.id.use_color_remove_from_this_collection;
                                                                                            TextView useColorRemoveFromCollection = (TextView) ViewFinder.findChildView(rootView, R.id.use_color_remove_from_this_collection);
                                                                                            if (useColorRemoveFromCollection != null) {
                                                                                                id = R.id.use_color_share_hex;
                                                                                                TextView useColorShareHex = (TextView) ViewFinder.findChildView(rootView, R.id.use_color_share_hex);
                                                                                                if (useColorShareHex != null) {
                                                                                                    id = R.id.use_color_toggle_fav;
                                                                                                    TextView useColorToggleFav = (TextView) ViewFinder.findChildView(rootView, R.id.use_color_toggle_fav);
                                                                                                    // This is the last lookup, so a view added to the
                                                                                                    // layout but not looked up here is never checked and
                                                                                                    // gets no field. rootView is cast only after all
                                                                                                    // lookups pass, so a wrong root type reports a
                                                                                                    // missing child if there is one and throws
                                                                                                    // ClassCastException only when all 24 children are
                                                                                                    // present.
                                                                                                    if (useColorToggleFav != null) {
                                                                                                        // Reached only when all 24 children were found. The
                                                                                                        // argument order must match the constructor.
                                                                                                        return new UseColorBottomSheetLayoutBinding((NestedScrollView) rootView, cardViewColor, cmykColor, cmykColorLayout, generateTintsNShades, hexCode, hexColor, hexColorLayout, hslColor, hslColorLayout, hsvColor, hsvColorLayout, incHashtagLayout, incHashtagSwitch, generateLockIcon, labColor, labColorLayout, rgbColor, rgbColorLayout, subtitleIncHashtag, useColorAddToCollection, useColorCopyHex, useColorRemoveFromCollection, useColorShareHex, useColorToggleFav);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only one missing view is reported: the first one in lookup order. getResourceName
        // returns the full name, for example package:id/hex_code when hex_code is the first absent
        // view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
