package com.melvetra.pushcard.recycler;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * The default animations, with a row's view put back to its resting state before it is reused.
 */
public class RecyclerItemAnimator extends DefaultItemAnimator {

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        ViewResetter.reset(item.itemView);
    }
}
