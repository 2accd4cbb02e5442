package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless scroll: calls onLoadMore once each time the end of the list comes within
 * VISIBLE_THRESHOLD rows of view, and not again until the list has grown. Pages count from 1, so the first call asks
 * for page 2.
 */
public abstract class OnLoadMoreScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotal = 0;
    private boolean loading = false;

    public OnLoadMoreScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dy is 0 when a layout pass reports a list too short to scroll; that may load more too.
        int totalItemCount = layoutManager.getItemCount();
        if (dy < 0 || totalItemCount == 0) {
            return;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // The list shrank (a reload from page 1): start counting again.
        if (totalItemCount < previousTotal) {
            currentPage = 1;
            previousTotal = totalItemCount;
            loading = false;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            previousTotal = totalItemCount;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
