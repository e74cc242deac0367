/*
 * Binds a picker's item list into RecyclerView rows that each hold a compound control and a title.
 * Rows are inflated from a layout given to the constructor, then filled from the picker's builder:
 * disabled indices dim the text and disable the row, listType picks radio or checkbox state, and
 * itemIds set view IDs. The control and title are reordered to honour the alignment and layout
 * direction. Clicks, and long clicks when a long-click callback exists, go to an optional
 * ColorItemListener set through setItemListener.
 */
package app.colorlist;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import tint.TintHelper;
import utils.ColorUtils;

class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ColorViewHolder> {

    /**
     * Not final and set after construction; while it is null, clicks and long clicks do nothing.
     */
    private ColorItemListener itemListener;
    private final ColorPicker picker;
    private final int itemLayoutRes;
    private final TextAlignment alignment;

    ColorListAdapter(
            ColorPicker picker,
            @LayoutRes int itemLayoutRes) {
        this.picker = picker;
        this.itemLayoutRes = itemLayoutRes;
        // Read once here, so later changes to the builder's itemAlignment do not reach this
        // adapter.
        this.alignment = picker.builder.itemAlignment;
    }

    void setItemListener(ColorItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);
        // Set at creation rather than in bind, so each view gets it once however often it is
        // recycled.
        ColorUtils.setBackground(view, picker.getItemBackground());
        return new ColorViewHolder(view, this);
    }

    @TargetApi(17)
    private boolean isRtl() {
        // Layout direction only exists from API 17; on older devices this is false, so rows stay
        // in layout order and only gravity is applied.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                picker.getBuilder().getContext().getResources().getConfiguration()
                        .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @TargetApi(17)
    private void alignCheckBox(ViewGroup group) {
        ((LinearLayout) group).setGravity(alignment.getGravity() | Gravity.CENTER_VERTICAL);
        // Rows without exactly two children only get the gravity, never a reorder.
        if (group.getChildCount() != 2) return;
        // Swap the control and the title so the control ends up on the requested side.
        if (alignment == TextAlignment.END && !isRtl()) {
            // Swaps only while the control is still first, so rebinding a recycled row that was
            // already swapped leaves it as is.
            if (group.getChildAt(0) instanceof CompoundButton) {
                CompoundButton compoundButton = (CompoundButton) group.getChildAt(0);
                group.removeView(compoundButton);
                TextView view = (TextView) group.getChildAt(0);
                group.removeView(view);
                // Left and right padding are exchanged so the spacing that sat between title and
                // control stays between them after they trade places.
                view.setPadding(view.getPaddingRight(), view.getPaddingTop(),
                        view.getPaddingLeft(), view.getPaddingBottom());
                group.addView(view);
                group.addView(compoundButton);
            }
        } else if (alignment == TextAlignment.START && isRtl()) {
            // Mirror case for start alignment in RTL: the control is moved to the front and the
            // title placed after it.
            if (group.getChildAt(1) instanceof CompoundButton) {
                CompoundButton compoundButton = (CompoundButton) group.getChildAt(1);
                group.removeView(compoundButton);
                TextView view = (TextView) group.getChildAt(0);
                group.removeView(view);
                view.setPadding(view.getPaddingRight(), view.getPaddingTop(),
                        view.getPaddingLeft(), view.getPaddingBottom());
                group.addView(compoundButton);
                group.addView(view);
            }

        }
    }

    @Override
    public void onBindViewHolder(ColorViewHolder viewHolder, int position) {
        View v = viewHolder.itemView;
        // A disabled row keeps its text but the colour goes through adjustAlpha with .4, and the
        // row itself is disabled.
        boolean disabled = ColorUtils.containsIndex(position, picker.builder.disabledIndices);
        @ColorInt int color = disabled ?
                ColorUtils.adjustAlpha(picker.builder.itemColor, .4f) :
                picker.builder.itemColor;
        viewHolder.itemView.setEnabled(!disabled);
        switch (picker.listType) {
            case SINGLE: {
                RadioButton radioButton = (RadioButton) viewHolder.compoundButton;
                // Exactly the row whose position equals selectedIndex is checked; every other
                // bound row is explicitly unchecked, clearing recycled state.
                boolean selected = picker.builder.selectedIndex == position;
                // The colour list takes precedence whenever it is non-null; the single
                // controlColor is only the fallback.
                if (picker.builder.controlColorList != null) {
                    TintHelper.tintRadio(radioButton, picker.builder.controlColorList);
                } else {
                    TintHelper.tintRadio(radioButton, picker.builder.controlColor);
                }
                radioButton.setChecked(selected);
                radioButton.setEnabled(!disabled);
                break;
            }
            case MULTI: {
                CheckBox checkBox = (CheckBox) viewHolder.compoundButton;
                // Multi mode reads the picker's own selectedIndices collection rather than a
                // builder field.
                boolean selected = picker.selectedIndices.contains(position);
                if (picker.builder.controlColorList != null) {
                    TintHelper.tintCheckBox(checkBox, picker.builder.controlColorList);
                } else {
                    TintHelper.tintCheckBox(checkBox, picker.builder.controlColor);
                }
                checkBox.setChecked(selected);
                checkBox.setEnabled(!disabled);
                break;
            }
        }
        viewHolder.titleView.setText(picker.builder.items.get(position));
        viewHolder.titleView.setTextColor(color);
        picker.setTypeface(viewHolder.titleView, picker.builder.itemTypeface);
        ViewGroup group = (ViewGroup) v;
        // Run on every bind because recycled rows may arrive in either child order; the instanceof
        // checks keep repeated calls harmless.
        alignCheckBox(group);
        // Positions past the array get NO_ID so a recycled view drops its old ID; with three IDs,
        // position 5 gets NO_ID.
        if (picker.builder.itemIds != null) {
            if (position < picker.builder.itemIds.length)
                v.setId(picker.builder.itemIds[position]);
            else v.setId(View.NO_ID);
        }
        // Clear the control's own background inside a two-child row.
        if (Build.VERSION.SDK_INT >= 21) {
            // Both child slots are checked because alignCheckBox may have left the control at
            // either index.
            if (group.getChildCount() == 2) {
                if (group.getChildAt(0) instanceof CompoundButton) {
                    group.getChildAt(0).setBackground(null);
                } else if (group.getChildAt(1) instanceof CompoundButton) {
                    group.getChildAt(1).setBackground(null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null item list shows zero rows.
        return picker.builder.items != null ? picker.builder.items.size() : 0;
    }

    interface ColorItemListener {
        /**
         * The returned boolean becomes onLongClick's result; onClick discards it.
         */
        boolean onItemClick(ColorPicker picker, View view, int position, CharSequence text, boolean longClick);
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final CompoundButton compoundButton;
        final TextView titleView;
        final ColorListAdapter adapter;

        ColorViewHolder(View view, ColorListAdapter adapter) {
            super(view);
            // Both views are found by fixed IDs, so any layout passed to the adapter has to
            // contain them.
            compoundButton = view.findViewById(ViewIds.control);
            titleView = view.findViewById(ViewIds.title);
            this.adapter = adapter;

            view.setOnClickListener(this);
            // Decided once per holder, so a callback added after holders exist does not enable
            // long clicks on them.
            if (adapter.picker.builder.longClickCallback != null) {
                view.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // The text is the item at j() when the list exists and j() is in range, otherwise
            // null.
            if (adapter.itemListener != null && j() != -1) {
                CharSequence text = adapter.picker.builder.items != null && j() < adapter.picker.builder.items.size() ?
                        adapter.picker.builder.items.get(j()) : null;
                adapter.itemListener.onItemClick(
                        adapter.picker,
                        view,
                        j(),
                        text,
                        false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (adapter.itemListener != null && j() != -1) {
                CharSequence text = adapter.picker.builder.items != null && j() < adapter.picker.builder.items.size() ?
                        adapter.picker.builder.items.get(j()) : null;
                return adapter.itemListener.onItemClick(
                        adapter.picker,
                        view,
                        j(),
                        text,
                        true);
            }

            // Returning false leaves the long click unconsumed when there is no listener or j() is
            // -1.
            return false;
        }
    }
}
