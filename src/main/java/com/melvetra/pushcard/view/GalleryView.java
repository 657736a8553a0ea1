/*
 * Shows a pager of images with a dot row, its height set to two thirds of its width. setImages
 * installs a new image adapter with one dot per URL, or a placeholder adapter when there are none,
 * and each page change updates the dots and notifies the listener. Click listeners attach to the
 * adapter, so they must follow setImages.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.gallery.ImagePagerAdapter;
import com.melvetra.pushcard.gallery.PlaceholderPagerAdapter;

import java.util.List;

public class GalleryView extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Replaced on each non-empty setImages call; the placeholder path leaves the previous one.
     */
    private ImagePagerAdapter adapter;
    private int dotMargin;
    private PageSelectedListener pageSelectedListener;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gallery_view, this);

        viewPager = (ViewPager) findViewById(R.id.gallery_images_viewpager);
        viewPager.addOnPageChangeListener(this);
        dotsLayout = (LinearLayout) findViewById(R.id.gallery_dots_layout);
        dotMargin = getResources().getDimensionPixelSize(R.dimen.gallery_dot_margin);
    }

    public void setImages(List<String> imageUrls, List<Bitmap> backgroundImages, boolean collapsed) {
        if (!imageUrls.isEmpty()) {
            createDots(imageUrls.size());
            adapter = new ImagePagerAdapter(imageUrls, backgroundImages, collapsed);
            viewPager.setAdapter(adapter);
            // Refresh and relayout so the pager picks up the new pages and size.
            adapter.notifyDataSetChanged();
            viewPager.requestLayout();
        } else {
            viewPager.setAdapter(new PlaceholderPagerAdapter(getContext()));
            viewPager.requestLayout();
        }
    }

    public void setImageClickListener(ImageClickListener listener) {
        // Without an adapter the listener is dropped; each new adapter from setImages needs it set
        // again.
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void setDotsVisible(boolean visible) {
        // INVISIBLE keeps the row's space, unlike GONE.
        dotsLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setPageSelectedListener(PageSelectedListener listener) {
        this.pageSelectedListener = listener;
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public void releaseImages() {
        // Asks the current image adapter to refresh; needs a prior non-empty setImages call.
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs a count of at least one, as the first dot is selected after the loop.
     */
    public void createDots(int count) {
        dotsLayout.removeAllViews();
        ImageView dotImage;
        for (int i = 0; i < count; i++) {
            dotImage = new ImageView(getContext());
            dotImage.setImageResource(R.drawable.gallery_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
            dotsLayout.addView(dotImage, params);
        }
        dotsLayout.getChildAt(0).setSelected(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Walks as many dots as the adapter has pages and selects only the one at the new
        // position.
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            dotsLayout.getChildAt(i).setSelected(position == i);
        }
        if (pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly two thirds of the available width, so a 900px width gives
        // 600px; the width spec is passed on unchanged.
        int smallSize = (MeasureSpec.getSize(widthMeasureSpec) * 2) / 3;
        int measureSpec = MeasureSpec.makeMeasureSpec(smallSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, measureSpec);
    }

    /**
     * Callback taking an image position, installed on the adapter through setImageClickListener.
     */
    public interface ImageClickListener {
        void onImageClick(int position);
    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }
}
