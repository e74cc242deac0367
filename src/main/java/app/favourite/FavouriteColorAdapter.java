/*
 * Shows favourite colours as a grid of cards, one per ColorItem, each filled with the colour
 * parsed from its hex string. The list is kept by reference and read on every bind, so whoever
 * owns it must change it in place and then notify the adapter. A tap on a card reads the hex at
 * the holder's position and opens UseColorBottomSheetDialog. The sheet also gets the inCollection
 * and collectionId values given at construction, which tell it whether the colour came from a
 * collection.
 */
package app.favourite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.palette.util.PaletteUtils;

import cyralin.palette.R;

import androidx.palette.graphics.Palette;

import app.palette.ui.UseColorBottomSheetDialog;

import app.palette.model.ColorItem;

public class FavouriteColorAdapter extends RecyclerView.Adapter<FavouriteColorAdapter.ColorViewHolder> {
    private Context context;
    private List<ColorItem> colors;
    private PaletteUtils store;
    private boolean inCollection;
    /**
     * Passed on to the sheet unchanged; FavouritesFragment passes -1 when the adapter does not
     * list a collection.
     */
    private long collectionId;

    public FavouriteColorAdapter(Context context, List<ColorItem> colors, boolean inCollection, long collectionId) {
        this.context = context;
        this.colors = colors;

        store = new PaletteUtils(this.context);
        this.inCollection = inCollection;
        this.collectionId = collectionId;
    }

    /**
     * from is 102, or 103 when the adapter lists a collection's colours, so the sheet offers their
     * removal. With a null swatch the sheet gets -1 and false. The only caller here always passes null.
     */
    private void showUseColorSheet(Palette.Swatch swatch, String hexCode) {
        int from = 102;
        if (inCollection) {
            from = 103;
        }
        UseColorBottomSheetDialog useColorBottomSheetDialog = UseColorBottomSheetDialog.newInstance(
                swatch != null ? swatch.getRgb() : -1,
                hexCode,
                from,
                collectionId,
                swatch != null);
        // context must be an AppCompatActivity, or this cast throws ClassCastException.
        useColorBottomSheetDialog.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "UseColorModalBottomSheet");
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        ColorItem item = colors.get(position);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on other text, so every stored hex must be in such a form.
        holder.cardView.setCardBackgroundColor(Color.parseColor(item.getHex()));
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_color_item, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView cardView;

        /**
         * The holder itself is the card's click listener, and as an inner class it reaches the
         * adapter's colors list and context directly.
         */
        public ColorViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The index from getAdapterPosition() is used directly, so it must lie within colors.
            int position = getAdapterPosition();
            String hexCode = colors.get(position).getHex();
            showUseColorSheet(null, hexCode);
        }
    }
}
