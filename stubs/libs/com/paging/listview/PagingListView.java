package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

/**
 * Stand-in for the paging list view library (not served): a ListView that asks its listener for
 * the next page when the last row shows, with a progress footer while more items may follow.
 */
public class PagingListView extends ListView {

    /** Asked for the next page. */
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean isLoading;
    private boolean hasMoreItems;
    private Pagingable pagingableListener;
    private ProgressBar loadingView;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        loadingView = new ProgressBar(getContext());
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && hasMoreItems && !isLoading && pagingableListener != null) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        if (hasMoreItems && getFooterViewsCount() == 0) {
            addFooterView(loadingView);
        } else if (!hasMoreItems && getFooterViewsCount() > 0) {
            removeFooterView(loadingView);
        }
    }

    /**
     * Ends a page load: adds the new items to the adapter and says whether more may follow.
     * The adapter must be a {@link PagingBaseAdapter} wrapped by the footer, else ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
        isLoading = false;
        ListAdapter adapter = ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
        setHasMoreItems(hasMoreItems);
        ((PagingBaseAdapter<Object>) adapter).addMoreItems((List<Object>) newItems);
    }
}
