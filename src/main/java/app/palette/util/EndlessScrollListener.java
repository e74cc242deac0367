/*
 * Tracks the adapter's item count across scroll callbacks so that onLoadMore fires once per page.
 * loading stays true from a request until the count grows past previousTotalItemCount, which
 * prevents repeat requests while a page is on its way.
 */
package app.palette.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold rows of its end.
 * Pages count from 1, the page already shown at start.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final int visibleThreshold = 5;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // When the count drops, paging restarts at 1. If the list is empty, loading stays true, so
        // nothing is requested until items arrive.
        if (totalItemCount < previousTotalItemCount) {
            // the list was emptied: start over
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Worked case: with 20 items and row 15 last visible, 15 + 5 reaches 20, so onLoadMore
        // receives page 1 and the next request will pass 2.
        if (!loading && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            onLoadMore(currentPage, totalItemCount, view);
            currentPage++;
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
