/*
 * Pager adapter that builds one page per image URL, showing the bitmap at the same index of a
 * parallel list, or a loading indicator in fullscreen mode while that slot is empty. Each page is
 * an inflated frame that serves as its own pager key, with an ItemHolder tag holding its image and
 * loading views. Taps report the page index to an optional click listener. The bitmap list is held
 * by reference, so its owner can fill slots and have the pager rebuild pages.
 */
package com.melvetra.pushcard.gallery;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.view.GalleryView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private final List<String> imageUrls;

    /**
     * The same list object the caller passed; it may be shorter than imageUrls or hold nulls for
     * images not yet loaded.
     */
    private List<Bitmap> bitmaps;

    private boolean fullscreen;

    private GalleryView.ImageClickListener listener;

    public ImagePagerAdapter(List<String> stringList, List<Bitmap> bitmaps, boolean fullscreen) {
        imageUrls = stringList;
        this.bitmaps = bitmaps;
        this.fullscreen = fullscreen;
    }

    public void setListener(GalleryView.ImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The page count follows the URLs, not the bitmaps.
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int pos) {
        // The frame itself is returned as the page key, which isViewFromObject matches by
        // identity.
        View view = createItemView(viewGroup, pos);
        return view;
    }

    public View createItemView(ViewGroup viewGroup, final int pos) {
        FrameLayout frame = createItemLayout(viewGroup, pos);
        viewGroup.addView(frame);
        bindBitmap(pos, frame);
        return frame;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on a data-set change, so
        // newly filled bitmap slots get rebound.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int j, Object view) {
        viewGroup.removeView((View) view);
    }

    private FrameLayout createItemLayout(ViewGroup parent, final int pos) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        FrameLayout itemView = (FrameLayout) inflater.inflate(fullscreen ?
                R.layout.gallery_item_fullscreen : R.layout.gallery_item, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the frame and the image take clicks, so a tap anywhere on the page reaches
                // the listener with the index the page was built for.
                if (listener != null) {
                    listener.onImageClick(pos);
                }
            }
        });

        ImageView image = (ImageView) itemView.findViewById(R.id.gallery_item_image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onImageClick(pos);
                }
            }
        });

        ItemHolder holder = new ItemHolder(image);

        if (fullscreen) {
            // A loading view is looked up only in the fullscreen layout; in thumbnail mode it
            // stays null and bindBitmap skips it.
            holder.loadingView = itemView.findViewById(R.id.gallery_item_loading);
        }

        itemView.setTag(holder);

        return itemView;
    }

    private void bindBitmap(int pos, FrameLayout itemView) {
        ItemHolder holder = (ItemHolder) itemView.getTag();

        if (holder.loadingView != null) {
            holder.loadingView.setVisibility(View.VISIBLE);
        }

        Bitmap bitmap = null;

        try {
            // A slot missing from a shorter list is treated like a null one: the image stays unset
            // and the loading view stays visible.
            bitmap = bitmaps.get(pos);
        } catch (IndexOutOfBoundsException e) {
            // No bitmap at this position
        }

        if (bitmap != null) {
            if (!fullscreen) {
                itemView.setForeground(itemView.getResources().getDrawable(R.drawable.image_foreground_shadow_top));
            }
            holder.imageView.setImageBitmap(bitmap);

            if (holder.loadingView != null) {
                holder.loadingView.setVisibility(View.GONE);
            }
        }
    }

    public class ItemHolder {
        public ImageView imageView;
        public View loadingView;

        public ItemHolder(ImageView image) {
            imageView = image;
        }
    }
}
