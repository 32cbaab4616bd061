package app.ads;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that requests further pages as the end of the list comes into view.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private int previousFirstItem = 0; // The last reported first visible position
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 10; // The minimum amount of items to have below your current scroll position before loading more.
    private int firstVisibleItem, totalItemCount;
    private int currentPage = 0;
    private int startingPage = 0;

    private int prefetchCount; // the number of additional pages to prefetch

    public abstract void onLoadMore(int nextPage, RecyclerView view);
    public abstract void onFirstVisibleChanged(int firstVisibleItemPosition, RecyclerView view);

    public EndlessScrollListener(LinearLayoutManager layoutManager, int prefetchCount) {
        this.layoutManager = layoutManager;
        this.prefetchCount = prefetchCount;
    }

    /**
     * Returns to the starting page and waits for the next growth in item count before loading
     * again.
     */
    public void reset() {
        currentPage = startingPage;
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Fires only on change. Because the stored value starts at 0, no call is made while
        // position 0 stays first.
        if(firstCompletelyVisible != previousFirstItem){
            previousFirstItem = firstCompletelyVisible;
            onFirstVisibleChanged(firstCompletelyVisible, view);
        }
        // A shrinking count means the data was replaced, so paging restarts. An empty list also
        // re-arms waiting for the first load.
        if (totalItemCount < previousTotal) {
            currentPage = startingPage;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // A pending load counts as finished once the item count grows past the last recorded
        // total.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Requests prefetchCount consecutive pages. With currentPage 2 and prefetchCount 3, pages
        // 3, 4 and 5 are requested. A prefetchCount of 0 never loads.
        if (!loading  && (firstVisibleItem + visibleThreshold) > totalItemCount) {
            for (int i=0; i < prefetchCount; i++) {
                currentPage++;
                onLoadMore(currentPage, view);
                loading = true;
            }
        }
    }
}
