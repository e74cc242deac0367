/*
 * A sheet whose nine rows each post one event object on the app event bus and then dismiss the
 * sheet. The sheet does no work itself; whichever subscriber receives the event carries out the
 * action. newInstance passes only whether the palette is a favourite, and that decides the label
 * of the first row.
 */
package app.palette.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.palette.util.AddToCollectionEvent;
import app.palette.util.AddToFavsEvent;
import app.palette.util.CopyAllHexCodesEvent;
import app.palette.util.MoreOptionsEvent;
import app.palette.util.SaveAsImageEvent;
import app.palette.util.SaveAsTextEvent;
import app.palette.util.ShareAllHexCodesEvent;
import app.palette.util.ShareAsImageEvent;
import app.palette.util.ShareAsTextEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

/**
 * Actions on the whole palette. Each row posts its event for PaletteActivity and closes the sheet.
 */
public class UsePaletteBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * isFavourite is true when the palette shown is already a favourite, so the first row
     * removes it.
     */
    public static UsePaletteBottomSheetDialog newInstance(boolean isFavourite) {
        // Kept in the arguments rather than a field, so the value survives if the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putBoolean("is_favourite", isFavourite);
        UsePaletteBottomSheetDialog fragment = new UsePaletteBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The event object is created once, when the view is built, and that same instance is posted
     * on click. dismiss follows at once, so each row fires at most once per sheet.
     */
    private void bindRow(View root, int id, Object event) {
        root.findViewById(id).setOnClickListener(v -> {
            PaletteApplication.eventBus.post(event);
            dismiss();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.use_palette_bottom_sheet_layout, container, false);
        TextView favRow = root.findViewById(R.id.use_palette_toggle_fav);
        favRow.setText(getArguments().getBoolean("is_favourite")
                ? R.string.remove_from_favourite_palettes : R.string.add_to_favourite_palettes);
        // AddToFavsEvent is posted under both labels; its subscriber decides whether the palette
        // is added or removed.
        bindRow(root, R.id.use_palette_toggle_fav, new AddToFavsEvent());
        bindRow(root, R.id.use_palette_add_to_collection, new AddToCollectionEvent());
        bindRow(root, R.id.use_palette_copy_hex_codes, new CopyAllHexCodesEvent());
        bindRow(root, R.id.use_palette_share_hex_codes, new ShareAllHexCodesEvent());
        bindRow(root, R.id.use_palette_save_as_text, new SaveAsTextEvent());
        bindRow(root, R.id.use_palette_save_as_image, new SaveAsImageEvent());
        bindRow(root, R.id.use_palette_share_as_text, new ShareAsTextEvent());
        bindRow(root, R.id.use_palette_share_as_image, new ShareAsImageEvent());
        bindRow(root, R.id.use_palette_more, new MoreOptionsEvent());
        return root;
    }
}
