/*
 * One drawer row that inflates its own title and icon and swaps the icon and text color by checked
 * state.
 */
package com.melvetra.pushcard.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;

/**
 * Menu item view
 */
public class DrawerMenuItemView extends RelativeLayout {

    private Context context;

    private TextView titleView;
    private ImageView iconView;

    private DrawerMenuItem menuItem;

    public DrawerMenuItemView(Context context) {
        this(context, null);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this as the root, so the text and icon views become children of the row
        // and the lookups below find them.
        inflater.inflate(R.layout.drawer_menu_item, this);

        titleView = (TextView) findViewById(R.id.drawer_menu_item_text);
        iconView = (ImageView) findViewById(R.id.drawer_menu_item_icon);
    }

    public DrawerMenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * Shows the normal icon; the text color stays as the layout set it until setChecked is called.
     */
    public void setMenuItem(DrawerMenuItem menuItem) {
        this.menuItem = menuItem;
        titleView.setText(menuItem.titleRes);
        iconView.setImageResource(menuItem.iconRes);
    }

    /**
     * Needs setMenuItem first, since both icons come from the bound item.
     */
    public void setChecked(boolean checked) {
        int iconId = checked ? menuItem.selectedIconRes : menuItem.iconRes;
        int colorId = checked ? R.color.drawer_menu_item_selected_text : R.color.drawer_menu_item_default_text;

        iconView.setImageResource(iconId);
        titleView.setTextColor(context.getResources().getColor(colorId));
    }
}
