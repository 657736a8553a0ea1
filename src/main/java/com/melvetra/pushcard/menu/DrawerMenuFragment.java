/*
 * Builds the side menu from five DrawerMenuItemView rows, each bound to a DrawerMenuItem and kept
 * in menuItems in display order. The hosting activity must implement DrawerMenuListener, since
 * onCreate casts it. A row click is forwarded to the matching listener method, and then that row
 * becomes the only checked one. The host passes the saved screen tag through setLastFragment, and
 * selectCurrentItem checks the row with that tag and, on PushcardMainActivity when asked, also
 * clicks it. The fragment observes the profile manager from onCreate until onDestroy.
 */
package com.melvetra.pushcard.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu
 */
public class DrawerMenuFragment extends BaseFragment implements View.OnClickListener, ProfileManager.ProfileObserver {

    public static final String TAG = "b";

    private MenuTags.DrawerMenuListener menuListener;
    private List<DrawerMenuItemView> menuItems = new ArrayList<>();
    private String lastFragmentTag;
    private ProfileManager profileManager;

    private DrawerMenuItemView topItem;
    private DrawerMenuItemView favoritesItem;
    private DrawerMenuItemView discountsItem;
    private DrawerMenuItemView profileItem;
    private DrawerMenuItemView supportItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuListener = (MenuTags.DrawerMenuListener) getActivity();
        profileManager = ((AppComponent)getActivity().getApplication()).getProfileManager();
        // Paired with removeObserver in onDestroy(), so the manager does not keep a reference to
        // this fragment.
        profileManager.addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_menu, container, false);
        topItem = (DrawerMenuItemView) view.findViewById(R.id.drawer_menu_top);
        // Only the Top row is built with highlighted set to true; the other rows use the
        // four-argument constructor, which leaves it false.
        topItem.setMenuItem(new DrawerMenuItem(MenuTags.TAG_TOP, R.string.drawer_menu_top, R.mipmap.ic_top_discounts_grey, R.mipmap.ic_top_discounts_red, true));
        topItem.setOnClickListener(this);

        favoritesItem = (DrawerMenuItemView) view.findViewById(R.id.drawer_menu_favorites);
        favoritesItem.setMenuItem(new DrawerMenuItem(MenuTags.TAG_FAVORITES, R.string.drawer_menu_favorites, R.mipmap.ic_star_grey, R.mipmap.ic_star_small_red));
        favoritesItem.setOnClickListener(this);

        discountsItem = (DrawerMenuItemView) view.findViewById(R.id.drawer_menu_discounts);
        discountsItem.setMenuItem(new DrawerMenuItem(MenuTags.TAG_DISCOUNTS, R.string.drawer_menu_discounts, R.mipmap.ic_discounts_cards_grey, R.mipmap.ic_discounts_cards_red));
        discountsItem.setOnClickListener(this);

        profileItem = (DrawerMenuItemView) view.findViewById(R.id.drawer_menu_profile);
        profileItem.setMenuItem(new DrawerMenuItem(MenuTags.TAG_PROFILE, R.string.drawer_menu_profile, R.mipmap.ic_profile_grey, R.mipmap.ic_profile_red));
        profileItem.setOnClickListener(this);

        supportItem = (DrawerMenuItemView)view.findViewById(R.id.drawer_menu_support_item);
        supportItem.setMenuItem((new DrawerMenuItem(MenuTags.TAG_SUPPORT, R.string.drawer_menu_support, R.mipmap.ic_support_grey, R.mipmap.ic_support_red)));
        supportItem.setOnClickListener(this);

        TextView versionText = (TextView)view.findViewById(R.id.drawer_menu_version_code);
        versionText.setText(String.valueOf(188));

        menuItems.add(topItem);
        menuItems.add(favoritesItem);
        menuItems.add(discountsItem);
        menuItems.add(profileItem);
        menuItems.add(supportItem);

        // Runs after every row is in menuItems, so a tag set before the view existed checks its
        // row here; passing true also clicks that row when the host is PushcardMainActivity.
        selectCurrentItem(true);
        return view;
    }

    @Override
    public void onSignInChanged(boolean signedIn) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        profileManager.removeObserver(this);
    }

    public void setLastFragment(String lastFragment) {
        this.lastFragmentTag = lastFragment;
    }

    /**
     * Rows whose tag differs are left alone; if lastFragmentTag is null or matches no row, nothing
     * changes, and before onCreateView fills menuItems the loop has nothing to visit. performClick
     * goes through onClick, so the listener fires as for a tap.
     */
    public void selectCurrentItem(boolean performClick) {
        for (DrawerMenuItemView menuItem : menuItems) {
            if (menuItem.getMenuItem().tag.equals(lastFragmentTag)) {
                setCheckedItem(menuItem);
                if (getActivity() instanceof PushcardMainActivity && performClick) {
                    menuItem.performClick();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.drawer_menu_top:
                menuListener.onTopSelected();
                setCheckedItem(topItem);
                break;
            case R.id.drawer_menu_favorites:
                menuListener.onFavoritesSelected();
                setCheckedItem(favoritesItem);
                break;
            case R.id.drawer_menu_discounts:
                menuListener.onDiscountsSelected();
                setCheckedItem(discountsItem);
                break;
            case R.id.drawer_menu_profile:
                menuListener.onProfileSelected();
                setCheckedItem(profileItem);
                break;
            case R.id.drawer_menu_support_item:
                menuListener.onSupportSelected();
                setCheckedItem(supportItem);
                break;
            default:
                break;
        }
    }

    /**
     * When the given view is in the list, exactly one row ends up checked; a view not in the list
     * leaves all rows unchecked.
     */
    private void setCheckedItem(DrawerMenuItemView view) {
        for (DrawerMenuItemView item : menuItems) {
            if (item.equals(view)) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
    }
}
