/*
 * A vertical LinearLayout that builds its own two centred TextViews in code, so a layout file that
 * uses it needs no child views.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The placeholder of an empty list: a title and a description under it.
 */
public class TextHolderView extends LinearLayout {

    private final TextView title;
    private final TextView description;

    public TextHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        // 18 is in scaled pixels, the unit this setter uses.
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        description = new TextView(context);
        description.setGravity(Gravity.CENTER);
        addView(title);
        addView(description);
    }

    /**
     * Both arguments are string resource ids, not literal text.
     */
    public void setTexts(int titleRes, int descriptionRes) {
        title.setText(titleRes);
        description.setText(descriptionRes);
    }
}
