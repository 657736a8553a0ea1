/*
 * Shows five star images and turns a tap on one into a rating: tapping the k-th star activates
 * stars one through k, deactivates the rest and passes k to the listener.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvetra.pushcard.demo.R;

public class RateStarView extends FrameLayout implements View.OnClickListener {

    /**
     * Indexed 0 to 4 for star_1 to star_5; setRating relies on this order.
     */
    private ImageView[] stars;
    private RatingListener ratingListener;

    public RateStarView(Context context) {
        this(context, null);
    }

    public RateStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rate_star_view, this);
        stars = new ImageView[5];
        stars[0] = (ImageView) findViewById(R.id.star_1);
        stars[1] = (ImageView) findViewById(R.id.star_2);
        stars[2] = (ImageView) findViewById(R.id.star_3);
        stars[3] = (ImageView) findViewById(R.id.star_4);
        stars[4] = (ImageView) findViewById(R.id.star_5);
        // Binds after the array is filled; onClick routes clicks by view id.
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.star_1).setOnClickListener(this);
        findViewById(R.id.star_2).setOnClickListener(this);
        findViewById(R.id.star_3).setOnClickListener(this);
        findViewById(R.id.star_4).setOnClickListener(this);
        findViewById(R.id.star_5).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps on other views change nothing.
        switch (v.getId()) {
            case R.id.star_1:
                setRating(1);
                break;
            case R.id.star_2:
                setRating(2);
                break;
            case R.id.star_3:
                setRating(3);
                break;
            case R.id.star_4:
                setRating(4);
                break;
            case R.id.star_5:
                setRating(5);
                break;
        }
    }

    /**
     * Example: rating 3 activates indices 0, 1 and 2 and leaves 3 and 4 inactive; the listener
     * gets 3 even if the rating did not change.
     */
    private void setRating(int rating) {
        for (int i = 0; i < 5; i++) {
            stars[i].setActivated(i < rating);
        }
        if (ratingListener != null) {
            ratingListener.onRatingChanged(rating);
        }
    }

    /**
     * Sets the rating listener; null stops notifications.
     */
    public void setClickListener(RatingListener listener) {
        this.ratingListener = listener;
    }

    /**
     * Receives the new rating, from 1 to 5, on each tap on a star.
     */
    public interface RatingListener {
        void onRatingChanged(int rating);
    }
}
