/*
 * Pager adapter with exactly one page, which shows a fixed drawable in the regular gallery item
 * layout. The page frame is its own key object, and a ViewHolder tag keeps its image view so the
 * drawable can be set after inflation.
 */
package com.melvetra.pushcard.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvetra.pushcard.demo.R;

public class PlaceholderPagerAdapter extends PagerAdapter {

    private Context context;

    public PlaceholderPagerAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int pos) {
        View view = createItemView(viewGroup, pos);
        return view;
    }

    /**
     * pos is ignored, since getCount allows only position 0.
     */
    public View createItemView(ViewGroup viewGroup, int pos) {
        FrameLayout frame = createItemLayout(viewGroup);
        viewGroup.addView(frame);
        loadPlaceholder(frame);
        return frame;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int j, Object view) {
        viewGroup.removeView((View) view);
    }

    private FrameLayout createItemLayout(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false so createItemView can add it itself. Inflating with
        // true would return the parent rather than the frame, and the cast could fail.
        FrameLayout itemView = (FrameLayout) inflater.inflate(R.layout.gallery_item, parent, false);
        ImageView image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
        itemView.setTag(new ViewHolder(image));
        return itemView;
    }

    private void loadPlaceholder(FrameLayout itemView) {
        ViewHolder holder = (ViewHolder) itemView.getTag();
        holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.image_fish_square));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public int getCount() {
        return 1;
    }

    public class ViewHolder {
        public ImageView imageView;

        public ViewHolder(ImageView image) {
            imageView = image;
        }
    }
}
