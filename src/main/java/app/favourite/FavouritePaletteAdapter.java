/*
 * Lists favourite palettes, one card per list of swatches, with the first six swatch colours laid
 * out on six tiles. A tap starts PaletteActivity with request code 107 and the card's adapter
 * position, so that activity gets an index rather than the swatches. A long press opens a
 * confirmation dialog and, on Delete, removes the palette at that index through PaletteUtils. The
 * adapter never edits its own list; FavouritesFragment, which shares the same palettes list
 * object, refills it when the resulting event arrives.
 */
package app.favourite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import cyralin.palette.R;
import cyralin.palette.palette.PaletteActivity;

import androidx.palette.graphics.Palette;

public class FavouritePaletteAdapter extends RecyclerView.Adapter<FavouritePaletteAdapter.PaletteViewHolder> {
    private Context context;
    private ArrayList<List<Palette.Swatch>> palettes;
    private PaletteUtils store;

    public FavouritePaletteAdapter(Context context, ArrayList<List<Palette.Swatch>> palettes) {
        this.context = context;
        this.palettes = palettes;
        store = new PaletteUtils(this.context);
    }

    /**
     * Removes by index through PaletteUtils, which saves the list and posts
     * FavouritePalettesEvent; FavouritesFragment then refills palettes and notifies this adapter.
     */
    private static void removePaletteAt(int position, MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction action) {
        PaletteUtils.removeFavouritePalette(position);
    }

    /**
     * position is captured when the long press happens, so the index removed is the one the card
     * had then, not the one it has when Delete is tapped.
     */
    private void confirmRemovePalette(final int position) {
        new MaterialDialog.Builder(context)
                .title(R.string.remove_fav_palette_d_title)
                .content(R.string.remove_fav_palette_d_content)
                .icon(new com.mikepenz.iconics.IconicsDrawable(context, CommunityMaterial.Icon.cmd_palette)
                        .color(ContextCompat.getColor(context, R.color.colorPrimary)).sizeDp(32))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .onPositive((dialog, action) -> removePaletteAt(position, dialog, action))
                .show();
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        List<Palette.Swatch> swatches = palettes.get(position);
        // Only the first six swatches can be shown; with, say, eight swatches, indexes 6 and 7 are
        // never drawn.
        int currentColorCount  = swatches.size();
        // Tiles are cleared first, as a recycled row may still show another palette's colours.
        for (View tile : new View[]{holder.colorTile1, holder.colorTile2, holder.colorTile3,
                holder.colorTile4, holder.colorTile5, holder.colorTile6}) {
            tile.setBackground(null);
        }
        // Each check fills one more tile, so a three-swatch palette colours tiles one to three and
        // leaves tiles four to six with no background, as cleared above.
        if (currentColorCount > 0) {
            holder.colorTile1.setBackgroundColor(swatches.get(0).getRgb());
        }
        if (currentColorCount > 1) {
            holder.colorTile2.setBackgroundColor(swatches.get(1).getRgb());
        }
        if (currentColorCount > 2) {
            holder.colorTile3.setBackgroundColor(swatches.get(2).getRgb());
        }
        if (currentColorCount > 3) {
            holder.colorTile4.setBackgroundColor(swatches.get(3).getRgb());
        }
        if (currentColorCount > 4) {
            holder.colorTile5.setBackgroundColor(swatches.get(4).getRgb());
        }
        if (currentColorCount > 5) {
            holder.colorTile6.setBackgroundColor(swatches.get(5).getRgb());
        }
    }

    @Override
    public PaletteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_palette_item, parent, false);
        return new PaletteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return palettes.size();
    }

    public class PaletteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Six tiles fixed by the layout; their order matches swatch indexes 0 to 5.
         */
        View colorTile1, colorTile2, colorTile3, colorTile4, colorTile5, colorTile6;
        CardView cardView;

        public PaletteViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            colorTile1 = v.findViewById(R.id.color_tile_1);
            colorTile2 = v.findViewById(R.id.color_tile_2);
            colorTile3 = v.findViewById(R.id.color_tile_3);
            colorTile4 = v.findViewById(R.id.color_tile_4);
            colorTile5 = v.findViewById(R.id.color_tile_5);
            colorTile6 = v.findViewById(R.id.color_tile_6);
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent detailIntent = new Intent(context, PaletteActivity.class);
            // Only a source code and an index travel in the intent, not the swatches themselves.
            detailIntent.putExtra("from", PaletteUtils.REQUEST_CODE_107);
            detailIntent.putExtra("position", getAdapterPosition());
            context.startActivity(detailIntent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true marks the long press as handled, so no click is delivered for the
            // same touch.
            confirmRemovePalette(getAdapterPosition());
            return true;
        }
    }
}
