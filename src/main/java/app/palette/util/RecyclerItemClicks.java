/*
 * Hooks the RecyclerView's child-attach callback, so every row gets a click listener, including
 * recycled rows that attach again. The listener looks up the row's adapter position and calls the
 * registered OnItemClickListener. addTo registers the hook in the constructor.
 * setOnItemClickListener must come before rows attach, because a row that attaches while no
 * listener is set gets none.
 */
package app.palette.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Delivers taps on a RecyclerView's rows with their adapter position. The row's own click
 * listener is replaced when the row is attached; listeners on views inside the row stay.
 */
public class RecyclerItemClicks {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    if (onItemClickListener != null) {
                        // Set again on every attach, and it replaces any click listener the
                        // adapter put on the row view itself.
                        view.setOnClickListener(RecyclerItemClicks.this::onRowClicked);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            };

    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static RecyclerItemClicks addTo(RecyclerView view) {
        return new RecyclerItemClicks(view);
    }

    private void onRowClicked(View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        // NO_POSITION is returned for a row that is being removed or is not yet laid out; taps on
        // such rows are dropped.
        if (position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    }

    public RecyclerItemClicks setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }
}
