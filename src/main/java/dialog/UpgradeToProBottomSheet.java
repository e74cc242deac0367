/*
 * Shows the upgrade sheet and turns its single button into a bus message: a tap posts
 * UpgradeToProEvent on PaletteApplication.eventBus, then closes the sheet. It makes no purchase
 * itself and needs the application to have created the bus before any click.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.palette.util.UpgradeToProEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

/**
 * Offers the pro upgrade; its button posts UpgradeToProEvent, which the screen in front answers
 * with purchaseProUpgrade.
 */
public class UpgradeToProBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attach is false because the fragment adds the returned view itself.
        View root = inflater.inflate(R.layout.upgrade_to_pro_bottom_sheet_layout, container, false);
        root.findViewById(R.id.btn_upgrade_now).setOnClickListener(v -> {
            PaletteApplication.eventBus.post(new UpgradeToProEvent());
            dismiss();
        });
        return root;
    }
}
