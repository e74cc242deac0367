/*
 * Shows the palettes of one collection as cards of up to six color tiles, opens PaletteActivity on
 * a tap and offers removal from the collection on a long press. onBindViewHolder paints tile i
 * with swatch i's RGB for as many swatches as exist, up to six. The holder's click passes the row
 * position and collectionId to the activity. Removal calls
 * PaletteUtils.removePaletteFromCollection with this adapter's collectionId; the list is neither
 * changed nor notified here.
 */
package app.collections;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import com.mikepenz.iconics.IconicsDrawable;

import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;

import cyralin.palette.R;
import cyralin.palette.model.PaletteItem;
import cyralin.palette.palette.PaletteActivity;

public class FavouritePaletteAdapter extends RecyclerView.Adapter<FavouritePaletteAdapter.FavouritePaletteViewHolder> {

    private Context context;
    /**
     * Held by reference; adapter positions index it directly.
     */
    private ArrayList<PaletteItem> palettes;
    private PaletteUtils repository;
    /**
     * Id of the collection these palettes belong to; it is sent with taps and used for removals.
     */
    private long collectionId;

    public FavouritePaletteAdapter(Context context, ArrayList<PaletteItem> palettes,long collectionId) {
        this.context = context;
        this.collectionId = collectionId;
        this.palettes = palettes;
        repository =new PaletteUtils(this.context);
    }

    /**
     * Hands the palette at pos and this collection's id to PaletteUtils; this adapter's list stays
     * as it was.
     */
    private void removePaletteFromCollection(int pos, MaterialDialog dialog, DialogAction dialogAction) {

        PaletteUtils.removePaletteFromCollection(this.palettes.get(pos),this.collectionId);
    }

    private void showRemovePaletteDialog(int pos){
        // Only the positive button has a callback. autoDismiss is not turned off, so the library's
        // default closes the dialog on either button.
        new MaterialDialog.Builder(context)
                .title(R.string.remove_palette_from_collection_d_title)
                .content(R.string.remove_palette_from_collection_d_content)
                .icon(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_palette)
                        .color(ContextCompat.getColor(context,R.color.colorPrimary))
                        .sizeDp(32))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", "")) // set fonts for title/content
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .onPositive((dialog, which) -> removePaletteFromCollection(pos,dialog,which))
                .show();
    }

    @Override
    public void onBindViewHolder(final FavouritePaletteAdapter.FavouritePaletteViewHolder holder, final int position) {
        PaletteItem palette = palettes.get(position);
        List<androidx.palette.graphics.Palette.Swatch> colors = palette.getColors();
        int count = colors.size();
        // Tiles are cleared first, as a recycled row may still show another palette's colors.
        for (View tile : new View[]{holder.colorTile1, holder.colorTile2, holder.colorTile3,
                holder.colorTile4, holder.colorTile5, holder.colorTile6}) {
            tile.setBackground(null);
        }
        // Swatches past the sixth are not shown. With 3 swatches, for example, tiles 1 to 3 get
        // colors and tiles 4 to 6 stay cleared by the loop above.
        if(count>0){
            holder.colorTile1.setBackgroundColor(colors.get(0).getRgb());
        }
        if(count>1){
            holder.colorTile2.setBackgroundColor(colors.get(1).getRgb());
        }
        if(count>2){
            holder.colorTile3.setBackgroundColor(colors.get(2).getRgb());
        }
        if(count>3){
            holder.colorTile4.setBackgroundColor(colors.get(3).getRgb());
        }
        if(count>4){
            holder.colorTile5.setBackgroundColor(colors.get(4).getRgb());
        }
        if(count>5){
            holder.colorTile6.setBackgroundColor(colors.get(5).getRgb());
        }


    }

    @Override
    public FavouritePaletteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_palette_item, parent, false);
        return new FavouritePaletteViewHolder(itemView);


    }

    @Override
    public int getItemCount() {
        return palettes.size();
    }


    /**
     * Holder for one card, which receives both short and long clicks.
     */
    public class FavouritePaletteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        CardView cardView;
        View colorTile1;
        View colorTile2;
        View colorTile3;
        View colorTile4;
        View colorTile5;
        View colorTile6;

        public FavouritePaletteViewHolder(View v){
            super(v);
            cardView = (CardView)v.findViewById(R.id.card_view);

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
        public void onClick(View v) {
            Intent intent = new Intent(context,PaletteActivity.class);
            // The palette is identified by its position in the list together with the collection
            // id, not by an id of its own.
            intent.putExtra("from",PaletteUtils.REQUEST_CODE_108);
            intent.putExtra("position",getAdapterPosition());
            intent.putExtra("palette_collection_id",collectionId);
            // The transition call that follows casts the context to Activity, so this adapter must
            // be given an Activity context.
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click is delivered after it.
            showRemovePaletteDialog(getAdapterPosition());
            return true;
        }
    }


}
