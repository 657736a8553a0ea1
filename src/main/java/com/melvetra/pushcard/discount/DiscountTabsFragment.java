/*
 * Hosts two discount tabs in a ViewPager linked to a TabLayout, and adds a search action to the
 * options menu. Tabs are built in onCreateView and dropped in onDestroyView, so the adapter's
 * lists are refilled with new fragments each time the view is recreated. When paging settles,
 * onAction is called on the shown tab if it is a SimpleCallback. A restored connection is
 * forwarded to both tabs. A stored preference flag switches the view to the second tab once and is
 * then removed.
 */
package com.melvetra.pushcard.discount;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.companies.SearchActivity;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.view.SimpleCallback;

import java.util.ArrayList;
import java.util.List;

public class DiscountTabsFragment extends BaseFragment implements ConnectionRestoreListener {

    public static final String TAG = "e";

    private TabsPagerAdapter tabsAdapter;

    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Menu visibility is turned on here and off in onDestroyView, which ties the search item
        // to this fragment's view.
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.discount_tab_fragment, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.discount_tab_view_pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.discount_tabs);
        // setupTabs gives the pager its adapter first, so the tab layout can read the page titles
        // from it.
        setupTabs();
        tabs.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.getSupportActionBar().setTitle(R.string.discounts);

        // The flag defaults to false when absent. Once it is honored it is removed, so later views
        // open on the first tab.
        boolean openDiscountsOnHisTab = CommonUtils.getPreferences(activity).getBoolean("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false);
        if (openDiscountsOnHisTab) {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.discount_tab_view_pager);
            viewPager.setCurrentItem(1);
            CommonUtils.getPreferences(activity).edit().remove("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION").apply();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the lists emptied, getCount is zero until setupTabs runs again on the next
        // onCreateView.
        tabsAdapter.clearTabs();
        setMenuVisibility(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before inflating the search menu.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(getContext(), SearchActivity.class);
            startActivity(intent);
        }

        // Returns true for every item, search or not, so any selection is treated as handled here.
        return true;
    }

    private void setupTabs() {
        tabsAdapter = new TabsPagerAdapter(getChildFragmentManager());

        // Order matters, because positions 0 and 1 are hardcoded in onConnectionRestored and in
        // the tab switch in onViewCreated(View, Bundle).
        tabsAdapter.addTab(DiscountFragment.newInstance(), getString(R.string.discount_all));
        tabsAdapter.addTab(DiscountListFragment.newInstance(), getString(R.string.discount_got));

        viewPager.setAdapter(tabsAdapter);
        tabsAdapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 is the idle scroll state
                if (state == 0) {
                    // Runs each time scrolling settles, even when the pager ends on the same tab,
                    // so onAction may run repeatedly for one tab.
                    refreshCurrentTab();
                }
            }
        });
    }

    private void refreshCurrentTab() {
        // getItem reads the adapter's list, which instantiateItem keeps pointing at the attached
        // fragments, so onAction reaches the visible tab.
        Fragment fragment = tabsAdapter.getItem(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof SimpleCallback) {
            ((SimpleCallback) fragment).onAction();
        }
    }

    /**
     * Both tabs must implement ConnectionRestoreListener; otherwise these casts throw
     * ClassCastException.
     */
    @Override
    public void onConnectionRestored() {
        ((ConnectionRestoreListener) tabsAdapter.getItem(0)).onConnectionRestored();
        ((ConnectionRestoreListener) tabsAdapter.getItem(1)).onConnectionRestored();
    }

    /**
     * Keeps tab fragments and titles in two parallel lists indexed by position. addTab appends to
     * both lists and clearTabs empties both.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * The fragment manager hands back a tab it kept from an earlier view, so that one takes the
         * position's place in the list.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        void clearTabs() {
            fragments.clear();
            titles.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

}
