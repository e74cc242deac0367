/*
 * Binds a list of palette swatches to RecyclerView rows, showing each color's hex code, its share
 * of the counted population and copy, share and favorite icons. Taps become clipboard, share,
 * favorite and collection actions. The last two list entries act as footer rows: they are left out
 * of the population total, the final one is blanked and the one before it shows how many colors
 * were extracted. Row taps go through SwatchViewHolder.onClick, which either acts directly or
 * opens the dialog built in showColorOptions, whose buttons call back into the adapter's private
 * helpers. Favorite changes go through toggleFavorite, which rebinds the affected row so its heart
 * icon follows the stored state.
 */
package app.palette.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import app.collections.AddColorToCollectionBottomSheet;
import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.palette.PaletteActivity;

import app.palette.model.ColorItem;

import androidx.palette.graphics.Palette;

public class SwatchesAdapter extends RecyclerView.Adapter<SwatchesAdapter.SwatchViewHolder> {

    /**
     * Held by reference from the caller; getItemCount and every bind read it live, so the last two
     * entries must stay the footer rows for the population and footer logic to line up.
     */
    private List<Palette.Swatch> colors;
    private Context context;
    /**
     * Controls whether the copy, share and favorite icons are shown; changed through
     * setShowExtraOptions, which rebinds every row.
     */
    private boolean showExtraOptions;
    private boolean showPopulation;
    private PaletteUtils helper;
    /**
     * Sum of populations of every non-footer swatch and the denominator of each row's percentage;
     * zero is treated as not yet computed, so onBindViewHolder retries it.
     */
    private int totalPopulation;

    /**
     * The total is computed once here from the list as passed; if it comes out zero it is
     * recomputed on the next bind.
     */
    public SwatchesAdapter(Context context, List<Palette.Swatch> colors, boolean showPopulation, boolean showExtraOptions) {
        this.context = context;
        this.colors = colors;
        this.showPopulation = showPopulation;
        this.showExtraOptions = showExtraOptions;
        totalPopulation = computeTotalPopulation();
        helper = new PaletteUtils(this.context);
    }

    /**
     * The hex passes through PaletteUtils.stripHashtagIfNeeded first, so the clipboard text and
     * the toast both carry that form rather than the raw argument. The clipboard service comes
     * from the application context, while the toast uses the adapter's context.
     */
    private void copyToClipboard(String hex) {
        hex = PaletteUtils.stripHashtagIfNeeded(hex);
        ClipboardManager clipboard = (ClipboardManager) PaletteApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("color", hex);
        clipboard.setPrimaryClip(clip);
        helper.showToastWithIcon(context, context.getString(R.string.hex_code_copied, hex), hex, true, false);
    }

    /**
     * Builds a dialog from the use_color_dialog layout whose header shows the hex on its own
     * color, with textColor giving contrast. Every button handler except add-to-collection also
     * dismisses the dialog. The option list is set up with the same four actions, plus a fifth
     * photo-credit entry only when showPhotoCredit is true, which is why onOptionSelected handles
     * an index 4.
     */
    private void showColorOptions(String hex, boolean showPhotoCredit, int textColor, int position) {
        MaterialSimpleListAdapter optionList = new MaterialSimpleListAdapter((dialog, which, item) -> onOptionSelected(hex, position, dialog, which, item));
        optionList.add(new MaterialSimpleListItem.Builder(context).content(R.string.add_to_collection).icon(null).backgroundColor(Color.WHITE).build());
        optionList.add(new MaterialSimpleListItem.Builder(context).content(R.string.copy_hex_code).icon(null).backgroundColor(Color.WHITE).build());
        optionList.add(new MaterialSimpleListItem.Builder(context).content(R.string.share_hex_code).icon(null).backgroundColor(Color.WHITE).build());
        optionList.add(new MaterialSimpleListItem.Builder(context).content(R.string.fav_color).icon(null).backgroundColor(Color.WHITE).build());

        if (showPhotoCredit)
            optionList.add(new MaterialSimpleListItem.Builder(context).content(context.getString(R.string.photo_by) + PaletteActivity.photoAuthor).icon(null).iconPadding(8).build());

        // The typeface call passes the title and content font paths with their fonts/ folder
        // prefix removed.
        MaterialDialog colorDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.use_color_dialog, false)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .build();

        View v = colorDialog.getCustomView();
        TextView hexCode = v.findViewById(R.id.hex_code);
        hexCode.setText(hex);
        hexCode.setTextColor(textColor);
        // Color.parseColor needs a string such as #336699; every caller in this adapter builds hex
        // with the #%06X format, which fits that shape.
        hexCode.setBackgroundColor(Color.parseColor(hex));
        TextView addToCollection = v.findViewById(R.id.add_to_collection);
        TextView copy = v.findViewById(R.id.copy);
        TextView share = v.findViewById(R.id.share);
        TextView toggleFav = v.findViewById(R.id.fav);
        // The label reflects the favorite state when the dialog opens; it is not refreshed later,
        // but the favorite handler dismisses the dialog.
        toggleFav.setText(PaletteUtils.isColorFavourite(hex) ? R.string.unfav_color : R.string.fav_color);
        addToCollection.setOnClickListener(v1 -> showAddToCollection(hex, v1));
        copy.setOnClickListener(v1 -> copyAndDismiss(hex, colorDialog, v1));
        share.setOnClickListener(v1 -> shareAndDismiss(hex, colorDialog, v1));
        toggleFav.setOnClickListener(v1 -> toggleFavAndDismiss(hex, position, colorDialog, v1));

        colorDialog.show();
    }

    /**
     * Dismisses first, then maps the tapped index to an action in the order items were added in
     * showColorOptions: 0 collection, 1 copy, 2 copy and share, 3 favorite, 4 photo author page.
     * Index 4 exists only when the photo-credit item was added, and any other index does nothing.
     */
    private void onOptionSelected(String hex, int position, MaterialDialog dialog, int which, MaterialSimpleListItem item) {
        dialog.dismiss();
        switch (which) {
            case 0:
                showAddToCollection(hex, null);
                break;

            case 1:
                copyToClipboard(hex);
                break;

            case 2:
                copyToClipboard(hex);
                PaletteUtils.shareText(context, hex);
                break;

            case 3:
                toggleFavorite(hex, position);
                break;

            case 4:
                openPhotoAuthorPage();
                break;
        }
    }

    /**
     * Wraps the hex in a new ColorItem with id 0 and the current time in milliseconds as a string,
     * then opens the collection picker. It does not dismiss the calling dialog, unlike the copy,
     * share and favorite handlers.
     */
    private void showAddToCollection(String hex, View v) {
        Log.d("SwatchesAdapter", "showColorOptionsDialog: add color to collection");
        PaletteUtils.logCustomEvent(context, "add_to_collection", "UseColorDialog");
        AddColorToCollectionBottomSheet addColorToCollectionBottomSheet = new AddColorToCollectionBottomSheet(context, false, new ColorItem(0, hex, String.valueOf(System.currentTimeMillis())));
        addColorToCollectionBottomSheet.show();
    }

    private void copyAndDismiss(String hex, MaterialDialog dialog, View v) {
        copyToClipboard(hex);
        PaletteUtils.logCustomEvent(context, "copy", "UseColorDialog");
        dialog.dismiss();
    }

    /**
     * Copies before sharing, so the color is on the clipboard even if the share sheet is
     * cancelled.
     */
    private void shareAndDismiss(String hex, MaterialDialog dialog, View v) {
        copyToClipboard(hex);
        PaletteUtils.shareText(context, hex);
        PaletteUtils.logCustomEvent(context, "share", "UseColorDialog");
        dialog.dismiss();
    }

    private void toggleFavAndDismiss(String hex, int position, MaterialDialog dialog, View v) {
        toggleFavorite(hex, position);
        PaletteUtils.logCustomEvent(context, "toggle_fav", "UseColorDialog");
        dialog.dismiss();
    }

    /**
     * Opens PaletteActivity.photoAuthorPage in a Custom Tab with a dark toolbar, a hiding URL bar,
     * the page title and slide animations for entering and leaving.
     */
    private void openPhotoAuthorPage() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.almost_black));
        builder.enableUrlBarHiding();
        builder.setShowTitle(true);
        builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
        builder.setExitAnimations(context, R.anim.fade_in_slide_in_left, R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(PaletteActivity.photoAuthorPage));
    }

    /**
     * Flips the stored favorite state of hex by adding or removing a ColorItem that carries only
     * the hex. It then rebinds the row at index, so onBindViewHolder redraws the filled or
     * outlined heart.
     */
    private void toggleFavorite(String hex, int index) {
        if (!PaletteUtils.isColorFavourite(hex)) {
            ColorItem colorItem = new ColorItem();
            colorItem.setHex(hex);
            PaletteUtils.addFavouriteColor(colorItem);
        } else {
            ColorItem colorItem = new ColorItem();
            colorItem.setHex(hex);
            PaletteUtils.removeFavouriteColor(colorItem);
        }
        notifyItemChanged(index);
    }

    /**
     * The two trailing rows (copies of the last swatch) are not counted. An empty list gives 0.
     */
    private int computeTotalPopulation() {
        // With 10 entries the loop sums indices 0 to 7; with one or two entries the bound is zero
        // or negative and the loop does not run.
        int total = 0;
        for (int i = 0; i < colors.size() - 2; i++) {
            total += colors.get(i).getPopulation();
        }
        return total;
    }

    @NonNull
    @Override
    public SwatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.swatch_view, parent, false);
        return new SwatchViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull SwatchViewHolder holder, int position) {
        // A zero total is recomputed on each bind, so swatches present in the shared list by bind
        // time are counted even if the constructor saw none.
        if (totalPopulation == 0) {
            totalPopulation = computeTotalPopulation();
        }
        // Masking with 0xFFFFFF drops the alpha byte so exactly six digits print: 0xFF336699
        // becomes #336699. The view holder builds hex with the same expression, so favorites and
        // clipboard text match what is shown.
        String hex = String.format("#%06X", 0xFFFFFF & colors.get(position).getRgb());
        // Drawable.setTint needs API 21, hence the version checks here and below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.copyIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
            holder.shareIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
            holder.favIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
        }

        holder.populationText.setVisibility(showPopulation ? View.VISIBLE : View.INVISIBLE);
        holder.swatchBackground.setBackgroundColor(colors.get(position).getRgb());

        // Only the first row, when both photo fields are set and the palette source equals
        // REQUEST_CODE_103, shows the photo credit and creation time above the hex.
        if (position == 0 && PaletteActivity.photoAuthor != null && PaletteActivity.photoCreatedAt != null && PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_103) {
            SpannableString hexCodeText = new SpannableString(context.getString(R.string.photo_by) + PaletteActivity.photoAuthor + "\n\n" + PaletteActivity.photoCreatedAt + "\n\n" + hex);
            // The underline covers exactly the author name: it starts at the length of the
            // photo_by string and spans the author's length.
            if (PaletteActivity.photoAuthor != null)
                hexCodeText.setSpan(new UnderlineSpan(), context.getResources().getString(R.string.photo_by).length(), context.getResources().getString(R.string.photo_by).length() + PaletteActivity.photoAuthor.length(), 0);
            holder.hexCodeText.setText(hexCodeText);
        } else {
            holder.hexCodeText.setText(hex);
        }
        holder.hexCodeText.setTextColor(colors.get(position).getTitleTextColor());
        // Percentage of the counted total with one decimal in the default locale: population 250
        // of 1000 gives 25.0, or 25,0 where a comma is the decimal separator.
        holder.populationText.setText(String.format(Locale.getDefault(), "%.1f", (float) colors.get(position).getPopulation() / (float) totalPopulation * 100f));
        holder.populationText.setTextColor(colors.get(position).getBodyTextColor());

        // Icon visibility and the heart image are reset on each bind because rows are recycled;
        // the footer branches below then hide the icons again for the last two positions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.copyIcon.setVisibility(showExtraOptions ? View.VISIBLE : View.GONE);
            holder.shareIcon.setVisibility(showExtraOptions ? View.VISIBLE : View.GONE);
            holder.favIcon.setVisibility(showExtraOptions ? View.VISIBLE : View.GONE);
            if (!PaletteUtils.isColorFavourite(hex)) {
                holder.favIcon.setImageResource(R.drawable.ic_color_favorite_border_24dp);
            } else {
                holder.favIcon.setImageResource(R.drawable.ic_color_favorite_24dp);
            }
            holder.copyIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
            holder.shareIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
            holder.favIcon.getDrawable().setTint(colors.get(position).getBodyTextColor());
        }
        // Footer rows are overridden after the general binding so their values win; the last row
        // shows only its color, with no text or icons.
        if (position == colors.size() - 1) {
            holder.copyIcon.setVisibility(View.INVISIBLE);
            holder.shareIcon.setVisibility(View.INVISIBLE);
            holder.favIcon.setVisibility(View.INVISIBLE);
            holder.hexCodeText.setText("");
            holder.populationText.setText("");
        } else if (position == colors.size() - 2) {
            holder.copyIcon.setVisibility(View.INVISIBLE);
            holder.shareIcon.setVisibility(View.INVISIBLE);
            holder.favIcon.setVisibility(View.INVISIBLE);
            holder.hexCodeText.setText(context.getString(R.string.extracted_n_colors, String.valueOf(colors.size() - 2)));
            holder.populationText.setText("");
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row so the new setting takes effect at once.
     */
    public void setShowPopulation(boolean showPopulation) {
        this.showPopulation = showPopulation;
        notifyDataSetChanged();
    }

    public void setShowExtraOptions(boolean showExtraOptions) {
        this.showExtraOptions = showExtraOptions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }


    /**
     * Holds one row's views. The row itself and its copy, share and favorite icons all send clicks
     * to this holder, and onClick tells them apart by view id.
     */
    public class SwatchViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public TextView hexCodeText;
        public TextView populationText;
        public RelativeLayout swatchBackground;
        ImageView copyIcon;
        ImageView shareIcon;
        ImageView favIcon;

        public SwatchViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            swatchBackground = v.findViewById(R.id.swatch_bg);
            hexCodeText = v.findViewById(R.id.hex_code);
            populationText = v.findViewById(R.id.population);
            copyIcon = v.findViewById(R.id.copy);
            shareIcon = v.findViewById(R.id.share);
            favIcon = v.findViewById(R.id.fav);
            copyIcon.setOnClickListener(this);
            shareIcon.setOnClickListener(this);
            favIcon.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Long-pressing the row copies the color without opening the dialog; returning true
            // consumes the press so no click follows.
            String clip = String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb());
            copyToClipboard(clip);
            return true;
        }

        @Override
        public void onClick(View v) {
            // Icon taps are matched by id; any other view, such as the row itself, falls to the
            // default branch.
            switch (v.getId()) {
                case R.id.copy:
                    PaletteUtils.logCustomEvent(context, "copy", "SwatchesAdapter");
                    String clip = String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb());
                    copyToClipboard(clip);
                    break;

                case R.id.fav:
                    String hex = String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb());
                    // getAdapterPosition is read at tap time so the rebind reaches the row where
                    // it currently sits.
                    toggleFavorite(hex, getAdapterPosition());
                    PaletteUtils.logCustomEvent(context, "toggle_fav", "SwatchesAdapter");
                    break;

                case R.id.share:
                    PaletteUtils.logCustomEvent(context, "share", "SwatchesAdapter");
                    String hexCode = String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb());
                    copyToClipboard(hexCode);
                    PaletteUtils.shareText(context, hexCode);
                    break;

                default:
                    // Only the first row can pass showPhotoCredit as true, and only when the
                    // palette source equals REQUEST_CODE_103, matching the credit caption bound in
                    // onBindViewHolder.
                    if (getAdapterPosition() != 0)
                        showColorOptions(String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb()), false, colors.get(getAdapterPosition()).getTitleTextColor(), getAdapterPosition());
                    else {
                        if (PaletteUtils.paletteSource == PaletteUtils.REQUEST_CODE_103)
                            showColorOptions(String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb()), true, colors.get(getAdapterPosition()).getTitleTextColor(), getAdapterPosition());
                        else
                            showColorOptions(String.format("#%06X", 0xFFFFFF & colors.get(getAdapterPosition()).getRgb()), false, colors.get(getAdapterPosition()).getTitleTextColor(), getAdapterPosition());
                    }
                    break;
            }
        }
    }

}
