package com.paging.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the paging list view library's adapter base (not served): holds the items and
 * appends each new page. Names are the ones its callers use.
 */
public abstract class b<T> extends BaseAdapter {

    protected List<T> a = new ArrayList<>();

    /** Appends a page of items. */
    public void a(List<T> list) {
        a.addAll(list);
        notifyDataSetChanged();
    }
}
