/*
 * Inflates a title, a message, an arrow and a hidden section, and toggles the section when the
 * clickable area is tapped: opening shows it, enables the arrow and slides it down, while closing
 * slides it up, disables the arrow and hides it.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetra.pushcard.demo.R;

public class ExpandableView extends FrameLayout implements View.OnClickListener {

    private RobotoTextView titleView;
    private RobotoTextView messageView;
    private LinearLayout expandedLayout;
    private ImageView arrowView;

    public ExpandableView(Context context) {
        this(context, null);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.expandable_view, this);
        titleView = ((RobotoTextView) findViewById(R.id.expandable_view_title));
        messageView = ((RobotoTextView) findViewById(R.id.expandable_view_message));
        expandedLayout = ((LinearLayout) findViewById(R.id.expandable_view_expanded_layout));
        arrowView = ((ImageView) findViewById(R.id.expandable_view_arrow));
        // Only this child of the inflated layout receives taps, not the whole view.
        findViewById(R.id.expandable_view_clickable).setOnClickListener(this);
    }

    public void setTitleAndMessage(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
        // A disabled arrow marks the collapsed state.
        arrowView.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // isShown also requires every ancestor to be visible.
        if (expandedLayout.isShown()) {
            collapse();
            arrowView.setEnabled(false);
            expandedLayout.setVisibility(GONE);
        } else {
            // Made visible before the animation starts so the slide-down is drawn.
            expandedLayout.setVisibility(VISIBLE);
            arrowView.setEnabled(true);
            expand();
        }
    }

    private void expand() {
        Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        // Returns without animating if the animation fails to load.
        if (slideDown == null || expandedLayout == null) {
            return;
        }
        // Clearing first drops any slide still running before the new one starts.
        expandedLayout.clearAnimation();
        expandedLayout.startAnimation(slideDown);
    }

    private void collapse() {
        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        if (slideUp == null || expandedLayout == null) {
            return;
        }
        expandedLayout.clearAnimation();
        expandedLayout.startAnimation(slideUp);
    }
}
