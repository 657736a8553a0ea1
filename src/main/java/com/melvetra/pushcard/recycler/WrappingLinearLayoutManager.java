package com.melvetra.pushcard.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list that takes the height of all its rows, for lists inside a scrolling card.
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

    public WrappingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
