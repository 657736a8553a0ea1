package com.melvetra.pushcard.recycler;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled near its end, one page at a time: loading
 * stays on until the owner sets the new item count or clears it.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    private int itemCount;
    private int page;
    private boolean loading;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        page = 0;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > itemCount) {
            loading = false;
            itemCount = total;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            loading = true;
            itemCount = total;
            onLoadMore(++page, total);
        }
    }
}
