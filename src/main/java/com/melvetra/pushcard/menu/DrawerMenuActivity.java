/*
 * Base for screens with the side drawer: it finds the drawer layout, attaches or reuses a
 * DrawerMenuFragment, and serves as that fragment's DrawerMenuListener. Choosing Top, Favorites,
 * Discounts or Profile stores the row's tag under the LAST_FRAGMENT preference, finishes every
 * activity in the task and starts PushcardMainActivity afresh. Support opens FeedbackActivity for
 * result with request code 9. A subclass calls setupDrawer once its content view is set, then
 * checkRouteChange, which hands the stored tag to the menu.
 */
package com.melvetra.pushcard.menu;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.feedback.FeedbackActivity;

/**
 * Base activity with sliding menu. To get menu listener use {@link MenuTags.DrawerMenuListener}
 */
abstract public class DrawerMenuActivity extends BaseActivity implements MenuTags.DrawerMenuListener {
    // root layout
    protected DrawerLayout drawerLayout;

    protected BaseFragment currentFragment;
    protected DrawerMenuFragment menuFragment;

    protected void checkRouteChange() {
        // Falls back to the Discounts tag when nothing has been stored; this only records the tag
        // in the menu, and checking the row is left to selectCurrentItem.
        String lastFragment = prefs.getString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", MenuTags.TAG_DISCOUNTS);
        menuFragment.setLastFragment(lastFragment);
    }

    /**
     * Needs the content view already set; otherwise the drawer lookup returns null and setting the
     * lock mode throws. It must also run before checkRouteChange, which uses menuFragment. A menu
     * the fragment manager restored, as after a rotation, is taken instead of adding another.
     */
    protected void setupDrawer() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        menuFragment = (DrawerMenuFragment) fragmentManager.findFragmentByTag(DrawerMenuFragment.TAG);

        if (menuFragment == null) {
            menuFragment = new DrawerMenuFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.drawer_menu, menuFragment, DrawerMenuFragment.TAG)
                    .commit();
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // returning from the feedback screen
                case 9:
                    // The Support row was checked when feedback opened, so the stored tag is read
                    // again and its row re-checked without a click, moving the highlight back;
                    // here the default is the Top tag.
                    menuFragment.setLastFragment(prefs.getString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", MenuTags.TAG_TOP));
                    menuFragment.selectCurrentItem(false);
                default:
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer instead of leaving the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onTopSelected() {
        onPromoClick(MenuTags.TAG_TOP);
    }

    @Override
    public void onFavoritesSelected() {
        onPromoClick(MenuTags.TAG_FAVORITES);
    }

    @Override
    public void onDiscountsSelected() {
        onPromoClick(MenuTags.TAG_DISCOUNTS);
    }

    @Override
    public void onProfileSelected() {
        onPromoClick(MenuTags.TAG_PROFILE);
    }

    private void onPromoClick(String tag) {
        // The tag is saved before the restart so the new main activity can read it; apply updates
        // the in-memory preferences at once and writes to disk later.
        saveLastFragment(tag);
        drawerLayout.closeDrawers();
        finishAffinity();
        Intent intent = new Intent(this, PushcardMainActivity.class);
        intent.putExtra("com.melvetra.pushcard._IS_INTERNAL_START", true);
        startActivity(intent);
    }

    @Override
    public void onSupportSelected() {
        drawerLayout.closeDrawers();
        startActivityForResult(new Intent(this, FeedbackActivity.class), 9);
    }

    protected void saveLastFragment(String tag) {
        prefs.edit().putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", tag).apply();
    }
}
