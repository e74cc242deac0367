/*
 * Binds a list of colour collections to cards in a RecyclerView. In editable mode each card also
 * gets a colour grid and an overflow menu. Each holder wires its overflow click once and reads the
 * row's adapter position when the button is tapped. That position passes through showOverflowMenu
 * to the edit or delete dialog, which reads the collection from the shared list and hands it to
 * PaletteUtils. The editable flag is set at construction and decides both how a holder is built
 * and how it is bound.
 */
package app.collections;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import app.favourite.FavouriteColorAdapter;
import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;

import cyralin.palette.R;
import cyralin.palette.model.ColorCollection;

/**
 * Lists colour collections as cards with name and colour count. When editable, each card shows
 * its colours (a tap opens the use-colour sheet, which can remove the colour from the collection)
 * and its overflow button offers edit and delete.
 */
public class ColorCollectionAdapter2 extends RecyclerView.Adapter<ColorCollectionAdapter2.CollectionViewHolder> {

    /**
     * Held by reference, not copied: every position the RecyclerView hands over is used as an
     * index into this same list, so the list must match what the adapter last reported.
     */
    private Context context;
    private List<ColorCollection> collections;
    private boolean editable;

    public ColorCollectionAdapter2(Context context, List<ColorCollection> collections, boolean editable) {
        this.context = context;
        this.collections = collections;
        this.editable = editable;
    }

    /**
     * Both menu choices return true, which closes the popup. pos is the position read when the
     * button was tapped, and it is passed on unchanged.
     */
    private void showOverflowMenu(int pos, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.menu_color_collection_overflow_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_edit_collection) {
                showEditCollectionDialog(pos);
            } else if (menuItem.getItemId() == R.id.action_delete_collection) {
                showDeleteCollectionDialog(pos);
            }
            return true;
        });
        popup.show();
    }

    /**
     * An empty name keeps the old one; the dialog closes either way.
     */
    private void showEditCollectionDialog(int pos) {
        new MaterialDialog.Builder(context)
                .title(R.string.md_edit_collection_title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .negativeText(R.string.cancel)
                .positiveText(R.string.save)
                .input(context.getString(R.string.md_add_new_color_collection_name_hint), collections.get(pos).getName(), (dialog, input) -> {
                    if (!input.toString().isEmpty()) {
                        PaletteUtils.renameColorCollection(collections.get(pos), input.toString());
                    }
                })
                .show();
    }

    private void showDeleteCollectionDialog(int pos) {
        new MaterialDialog.Builder(context)
                .title(R.string.md_delete_collection_title)
                .content(context.getString(R.string.md_delete_x_collection, collections.get(pos).getName()))
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> PaletteUtils.deleteColorCollection(collections.get(pos)))
                .show();
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        ColorCollection collection = collections.get(position);
        holder.nameText.setText(collection.getName());
        // getSize is the argument of the count string, so a collection of 12 colours shows 12.
        holder.countText.setText(context.getString(R.string.x_color_count, collection.getSize()));
        // INVISIBLE rather than GONE keeps the button's space, so the card lays out the same way
        // in both modes.
        holder.overflowButton.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
        if (editable) {
            // A new FavouriteColorAdapter is built on each bind, so a recycled holder never shows
            // the previous collection's colours.
            holder.colorsList.setAdapter(new FavouriteColorAdapter(context, collection.getColors(), true, collection.getId()));
        }
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the card the parent's layout params;
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_collection_item, parent, false);
        return new CollectionViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView countText;
        ImageView overflowButton;
        RecyclerView colorsList;

        public CollectionViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.tv_name);
            countText = v.findViewById(R.id.tv_color_count);
            overflowButton = v.findViewById(R.id.overflow_menu);
            // getAdapterPosition is read at click time, so a card that has moved since it was
            // bound still acts on the collection it now shows.
            overflowButton.setOnClickListener(view -> showOverflowMenu(getAdapterPosition(), view));
            colorsList = v.findViewById(R.id.recycler_view_colors);
            // Six columns: a collection of 14 colours fills two full rows and four cells of a
            // third.
            colorsList.setLayoutManager(new GridLayoutManager(v.getContext(), 6));
            colorsList.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }
}
