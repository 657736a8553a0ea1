package com.paging.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the paging list view library's adapter base (not served): holds the items and
 * appends each new page.
 */
public abstract class PagingBaseAdapter<T> extends BaseAdapter {

    protected List<T> items = new ArrayList<>();

    /** Appends a page of items. */
    public void addMoreItems(List<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }
}
