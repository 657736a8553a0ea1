/*
 * Holds what one menu row needs: its screen tag, a title string resource, the normal and selected
 * icon resources and a highlighted flag; the four-argument constructor sets highlighted to false,
 * and toString leaves that flag out.
 */
package com.melvetra.pushcard.menu;

public class DrawerMenuItem {
    public String tag;
    public int iconRes;
    public int selectedIconRes;
    public int titleRes;
    public boolean highlighted;

    public DrawerMenuItem(String tag, int titleRes, int iconRes, int selectedIconRes) {
        this(tag, titleRes, iconRes, selectedIconRes, false);
    }

    public DrawerMenuItem(String tag, int titleRes, int iconRes, int selectedIconRes, boolean highlighted) {
        this.tag = tag;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.titleRes = titleRes;
        this.highlighted = highlighted;
    }

    @Override
    public String toString() {
        return "DrawerMenuItem{" +
                "tag='" + tag + '\'' +
                ", iconResId=" + iconRes +
                ", iconSelectedResId=" + selectedIconRes +
                ", textResId=" + titleRes +
                '}';
    }
}
