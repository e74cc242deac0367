/*
 * Binds a list of PaletteCollection objects to cards that show each name and item count, and in
 * editable mode lets the user open a collection or manage it through an overflow menu. A click on
 * a card or on the overflow icon stores the adapter position in selectedPosition. The card opens
 * PaletteCollectionDetailActivity with that collection's id, while the overflow icon shows a popup
 * whose edit and delete items open dialogs for the stored position. Renaming and deleting go
 * through static PaletteUtils methods. The adapter never modifies its list or calls a notify
 * method, so whoever owns the list must refresh it.
 */
package app.collections;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;

import cyralin.palette.R;
import cyralin.palette.collection.PaletteCollectionDetailActivity;
import cyralin.palette.model.PaletteCollection;

public class ColorCollectionAdapter extends RecyclerView.Adapter<ColorCollectionAdapter.CollectionViewHolder> {


    private Context context;
    /**
     * Held by reference, not copied, so the owner's changes show once a notify call is made on
     * this adapter.
     */
    private List<PaletteCollection> collections;
    private PaletteUtils repository;
    /**
     * When false, cards get no click listener and are made non-clickable, and onBindViewHolder
     * hides the overflow icon, so neither the detail screen nor the menu can be reached.
     */
    private boolean editable;

    /**
     * Position of the most recently clicked row, or -1 before any click. The popup listener reads
     * this field when an item is chosen, instead of receiving a position.
     */
    private int selectedPosition = -1;



    public ColorCollectionAdapter(Context context,List<PaletteCollection> collections,boolean editable) {
        this.context = context;
        this.collections = collections;
        repository =new PaletteUtils(this.context);
        this.editable = editable;
    }

    /**
     * pos is only logged here; the menu actions act on selectedPosition, which onClick has already
     * set.
     */
    private void showOverflowMenu(int pos, View v){
        Log.d("ColorCollectionAdapter", "showOptionsPopupMenu: pos > " + pos);
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.menu_color_collection_overflow_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new ColorCollectionAdapter.OverflowMenuClickListener());
        popup.show();
    }

    private void openCollectionDetail(int pos){
        Log.d("ColorCollectionAdapter", "showPaletteCollection: pos > " + pos);

        Intent intent = new Intent(context, PaletteCollectionDetailActivity.class);
        // The detail activity receives the collection id under "extra_palette_collection_id", not
        // the row position.
        intent.putExtra("extra_palette_collection_id", collections.get(pos).getId());
        context.startActivity(intent);
    }

    private void showEditCollectionDialog(int pos){
        Log.d("ColorCollectionAdapter", "showEditCollectionDialog: pos > " + pos);
        // Same pattern as creation, with autoDismiss off: the input is prefilled with the current
        // name, save routes to renameCollection, and cancel routes to dismissEditDialog.
        new MaterialDialog.Builder(context)
                .title(R.string.md_edit_collection_title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", "")) // set fonts for title/content
                .positiveColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .autoDismiss(false)
                .negativeText(R.string.cancel)
                .positiveText(R.string.save)
                .onNegative(((dialog, which) -> {
                    dismissEditDialog(dialog,which);
                }))
                .input(context.getString(R.string.md_add_new_color_collection_name_hint), this.collections.get(pos).getName(), (dialog, input) -> {
                    renameCollection(pos,dialog,input);
                }).build()
                .show();
    }

    private void showDeleteCollectionDialog(int pos){
        Log.d("ColorCollectionAdapter", "showDeleteCollectionDialog: pos > " + pos);
        // Built rather than shown at once, so that the custom view's message and the window
        // animation can be set before display.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.md_delete_collection_title)
                .customView(R.layout.mt_dlg_delete_collection, true)
                .positiveText(R.string.delete)
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))// set fonts for title/content
                .positiveColorRes(R.color.colorPrimary)
                .onPositive((dialog_, which) -> {
                    deleteCollection(pos,dialog_,which);
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog_, which) -> {
                    dismissDeleteDialog(dialog_,which);

                })
                .negativeColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .build();


        // The message is formatted with the collection's name. Both lookups are null-checked, so a
        // layout without R.id.text still shows the dialog, only without that message.
        if(dialog.getCustomView()!=null){
            TextView content = (TextView) dialog.getCustomView().findViewById(R.id.text);
            if(content!=null){
                content.setText(context.getString(R.string.md_delete_x_collection,this.collections.get(pos).getName()));
            }
        }
        // The animation style is applied only when the dialog has a window.
        if(dialog.getWindow()!=null){
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        }
        dialog.show();
    }

    private static void dismissEditDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private static void dismissDeleteDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void renameCollection(int pos, MaterialDialog dialog, CharSequence input) {
        Log.d("ColorCollectionAdapter", "showEditCollectionDialog: input > " + input.toString());
        // An empty name leaves the collection unchanged but still closes the dialog. The list's
        // own object and the new name are handed to PaletteUtils.
        if(!input.toString().isEmpty()){
            PaletteUtils.renamePaletteCollection(this.collections.get(pos),input.toString());
        }
        dialog.dismiss();
    }

    /**
     * Maps popup item ids to the delete and edit dialogs. Any other id reaches return false, which
     * reports the click as unhandled.
     */
    class OverflowMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete_collection:
                    showDeleteCollectionDialog(selectedPosition);
                    return true;
                case R.id.action_edit_collection:
                    showEditCollectionDialog(selectedPosition);
                    return true;
                default:
            }
            return false;
        }
    }

    /**
     * Passes the list's object at pos to PaletteUtils; the list itself is not touched here.
     */
    private void deleteCollection(int pos, MaterialDialog dialog,DialogAction dialogAction) {
        PaletteUtils.deletePaletteCollection(this.collections.get(pos));
    }

    @Override
    public void onBindViewHolder(final ColorCollectionAdapter.CollectionViewHolder holder, final int position) {
        final PaletteCollection paletteCollection = collections.get(position);

        holder.nameText.setText(paletteCollection.getName());
        // The count is the size of getItems() formatted through x_palette_count; for example, a
        // collection holding 3 palettes passes 3.
        holder.countText.setText(context.getString(R.string.x_palette_count,paletteCollection.getItems().size()));
        // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout whether
        // or not they are editable.
        holder.overflowButton.setVisibility(editable ?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public ColorCollectionAdapter.CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item, parent, false);
        return new ColorCollectionAdapter.CollectionViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    /**
     * Holds one row's views and serves as the click listener for both the card and the overflow
     * icon.
     */
    public class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameText;
        TextView countText;
        CardView cardView;
        ImageView overflowButton;

        public CollectionViewHolder(View v){
            super(v);

            nameText = (TextView)v.findViewById(R.id.tv_name);
            countText = (TextView)v.findViewById(R.id.tv_color_count);
            cardView = (CardView)v.findViewById(R.id.card_view);
            if(editable){
                cardView.setOnClickListener(this);
            }else{
                cardView.setClickable(false);
            }
            overflowButton = (ImageView)v.findViewById(R.id.overflow_menu);
            overflowButton.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // Stored before the switch, so the popup listener later sees this row.
            // getAdapterPosition gives the row's current place in the adapter, which can differ
            // from the position it was bound at.
            selectedPosition = getAdapterPosition();
            switch (v.getId()) {
                case R.id.overflow_menu:
                    showOverflowMenu(getAdapterPosition(),v);
                    break;
                case R.id.card_view:
                    openCollectionDetail(getAdapterPosition());
                    break;

            }
        }
    }



}
