/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the launching intent, opened
 * at the given position. onCreate fills a bitmap list with one null slot per URL and asks the
 * app's image loader for each full-size image. It then hands the URL and bitmap lists to the
 * fullscreen view. As each image arrives, onImageLoaded writes it into its slot and refreshes the
 * view, and page changes rewrite the toolbar title as position of total.
 */
package com.melvetra.pushcard.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.view.GalleryFullscreenView;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity implements ImageLoader.LoadListener,
        GalleryFullscreenView.FullscreenPageListener {

    private GalleryFullscreenView fullscreenView;
    private List<Bitmap> bitmaps;
    private List<String> imageUrls;
    private int imageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoader imageLoader = ((AppComponent) getApplication()).getImageManager();

        setContentView(R.layout.gallery_fullscreen_layout);

        fullscreenView = (GalleryFullscreenView) findViewById(R.id.gallery_fullscreen);

        imageUrls = getIntent().getStringArrayListExtra(
                "com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_URLS");
        int initialPosition = getIntent().getIntExtra(
                "com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_CURRENT_POS", 0);

        imageCount = imageUrls.size();

        // Shared with the fullscreen view; each slot stays null until its image loads.
        bitmaps = new ArrayList<>();

        for (String url : imageUrls) {
            // The null slot must exist before the load starts, because onImageLoaded replaces the
            // slot with set, which fails on an index past the end of the list.
            bitmaps.add(null);
            imageLoader.loadImage(bitmaps, url, true, this);
        }

        fullscreenView.setImages(imageUrls, bitmaps, true);
        fullscreenView.setPageSelectedListener(this);
        fullscreenView.setCurrentItem(initialPosition);
        fullscreenView.setDotsVisible(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Positions are zero-based, so opening at position 0 of 5 images passes "1" and "5" to the
        // title format.
        toolbar.setTitle(getString(R.string.gallery_title, String.valueOf(initialPosition + 1), String.valueOf(imageCount)));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Every menu item is reported as handled, not only Up.
        return true;
    }

    @Override
    public void onImageLoaded(Object target, ImageType type, String url, Bitmap bitmap) {
        // The listener gets back the requested URL, so its index in imageUrls is the slot that
        // load was for.
        int pos = imageUrls.indexOf(url);

        bitmaps.set(pos, bitmap);

        fullscreenView.releaseImages();
    }

    @Override
    public void onPageSelected(int position) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gallery_title, String.valueOf(position + 1), String.valueOf(imageCount)));
        setSupportActionBar(toolbar);
    }
}
