/*
 * A bottom sheet reads a starting colour from its arguments and shows it in a base row. Below it,
 * two lists hold nine rows each, blended towards white and towards black. showColor is the only
 * path that draws: it runs once in onCreateView and again whenever the input field holds a full
 * six-digit hex. bindRow fills each row, picks its text colour by luminance and copies its hex on
 * tap through copyToClipboard.
 */
package app.palette.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.palette.util.PaletteUtils;

import cyralin.palette.R;

/**
 * Shows a colour with its tints (mixed towards white) and shades (mixed towards black) in steps
 * of a tenth, each with its hex; tapping a row copies its hex. The base colour can be typed in.
 */
public class ColorTintsShadesBottomSheetDialog extends BottomSheetDialogFragment {
    /**
     * With i running from 1 to 9, the ratios go from 0.1 to 0.9. Pure white and pure black at 1.0
     * are never drawn, and the base colour has its own row.
     */
    private static final int STEPS = 10;

    private LinearLayout tintsList;
    private LinearLayout shadesList;
    private TextView baseColorView;
    private PaletteUtils helper;

    /**
     * Arguments as UseColorBottomSheetDialog takes them: a non-null hexCode wins over rgb.
     */
    public static ColorTintsShadesBottomSheetDialog newInstance(int rgb, String hexCode, int from, long collectionId, boolean useRgbFromSwatch) {
        Bundle args = new Bundle();
        args.putInt("rgb_from_swatch", rgb);
        args.putString("hex code", hexCode);
        args.putInt("from", from);
        args.putLong("collection_id", collectionId);
        args.putBoolean("use_rgb_from_swatch", useRgbFromSwatch);
        ColorTintsShadesBottomSheetDialog fragment = new ColorTintsShadesBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private int readColor() {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, so a non-null
        // hex must be a valid colour string.
        String hex = getArguments().getString("hex code");
        if (hex != null) {
            return Color.parseColor(hex);
        }
        // Callers may pass a colour parsed from hex without alpha: shown opaque.
        return getArguments().getBoolean("use_rgb_from_swatch") ? ColorUtils.setAlphaComponent(getArguments().getInt("rgb_from_swatch"), 255) : Color.BLACK;
    }

    /**
     * Fills one row: the colour as background, its hex as text in a readable colour.
     */
    private void bindRow(TextView row, int color) {
        String hex = PaletteUtils.formatHex(color);
        row.setText(hex);
        row.setBackgroundColor(color);
        // A relative luminance above 0.5 gets black text. #FF8000 scores about 0.37, so its row
        // has white text; white scores 1.0 and gets black text.
        row.setTextColor(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
        row.setOnClickListener(v -> copyToClipboard(hex));
    }

    private void showColor(int color) {
        bindRow(baseColorView, color);
        // The old rows are removed first, because each call appends nine new rows to both lists.
        tintsList.removeAllViews();
        shadesList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 1; i < STEPS; i++) {
            float ratio = i / (float) STEPS;
            TextView tint = (TextView) inflater.inflate(R.layout.tint_shade_item, tintsList, false);
            // blendARGB mixes each channel and truncates. #FF8000 at 0.5 towards white gives red
            // 255, green 191, blue 127; towards black it gives 127, 64, 0.
            bindRow(tint, ColorUtils.blendARGB(color, Color.WHITE, ratio));
            tintsList.addView(tint);
            TextView shade = (TextView) inflater.inflate(R.layout.tint_shade_item, shadesList, false);
            bindRow(shade, ColorUtils.blendARGB(color, Color.BLACK, ratio));
            shadesList.addView(shade);
        }
    }

    private void copyToClipboard(String hex) {
        // The same stripped text goes to both the clipboard and the toast.
        hex = PaletteUtils.stripHashtagIfNeeded(hex);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("color", hex));
        helper.showToastWithIcon(getActivity(), getString(R.string.hex_code_copied, hex), "", false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.color_tints_shades_bottom_sheet_layout, container, false);
        helper = new PaletteUtils(getActivity());
        baseColorView = root.findViewById(R.id.base_color);
        tintsList = root.findViewById(R.id.tints_list);
        shadesList = root.findViewById(R.id.shades_list);
        EditText baseColorInput = root.findViewById(R.id.base_color_input);
        int color = readColor();
        // The text is set before the watcher is added, so filling it here does not draw a second
        // time; the showColor call below does the first draw.
        baseColorInput.setText(PaletteUtils.formatHex(color));
        baseColorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a full #RRGGBB changes the colour; anything else is still being typed.
                if (s.toString().matches("#?[0-9a-fA-F]{6}")) {
                    // The # is removed and then added back, so both 80ff00 and #80ff00 parse as
                    // #80ff00.
                    showColor(Color.parseColor("#" + s.toString().replace("#", "")));
                }
            }
        });
        showColor(color);
        return root;
    }
}
