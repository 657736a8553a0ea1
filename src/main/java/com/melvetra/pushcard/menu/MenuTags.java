/*
 * Collects the tag constants of the screens behind each menu row, so the menu items, the saved
 * LAST_FRAGMENT value and the screens compare the same strings; DrawerMenuListener has one
 * callback per row.
 */
package com.melvetra.pushcard.menu;

import com.melvetra.pushcard.discount.DiscountTabsFragment;
import com.melvetra.pushcard.companies.FavoritesFragment;
import com.melvetra.pushcard.feedback.FeedbackActivity;
import com.melvetra.pushcard.profile.ProfileFragment;
import com.melvetra.pushcard.promo.TopPromosFragment;

public class MenuTags {
    public static final String TAG_TOP = TopPromosFragment.TAG;
    public static final String TAG_FAVORITES = FavoritesFragment.TAG;
    public static final String TAG_DISCOUNTS = DiscountTabsFragment.TAG;
    public static final String TAG_PROFILE = ProfileFragment.TAG;
    public static final String TAG_SUPPORT = FeedbackActivity.TAG;

    public interface DrawerMenuListener {
        void onTopSelected();

        void onFavoritesSelected();
        void onDiscountsSelected();

        void onProfileSelected();
        void onSupportSelected();
    }
}
