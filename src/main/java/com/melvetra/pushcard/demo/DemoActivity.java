/*
 * Runs the three-page onboarding. A ViewPager shows three static fragments, and a single forward
 * button under it changes its label, its page-indicator image and its click action for each page.
 * showPage runs once for page 0 at start and then from the page-change listener, so the button
 * matches the visible page whether the user swipes or taps. On the last page the button calls
 * finishOnboarding, which records that the first launch is over and hands off to SubscribeActivity
 * and the beacon scanning service.
 */
package com.melvetra.pushcard.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetra.pushcard.beacon.BeaconScanningService;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.subscribe.SubscribeActivity;
import com.melvetra.pushcard.utils.CommonUtils;

public class DemoActivity extends AppCompatActivity {

    /**
     * The pager and these views are reached from showPage and the click listeners, so they are
     * fields rather than locals.
     */
    ViewPager pager;
    PagerAdapter pagerAdapter;
    ImageView dotsView;
    TextView forwardButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        dotsView = (ImageView) findViewById(R.id.dots);
        forwardButton = (TextView) findViewById(R.id.forwardButton);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new DemoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // showPage is called directly because the page-change listener is attached only afterwards
        // and so gets no callback for this first page.
        pager.setCurrentItem(0, false);
        showPage(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                Log.d("Pager", "onPageSelected, position = " + pos);
                showPage(pos);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Ends onboarding. The order is: clear the first-launch flag, open the interests picker, start
     * beacon scanning, then close this screen.
     */
    public void finishOnboarding() {
        // Mark that we have finished startup
        SharedPreferences prefs = CommonUtils.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes asynchronously, so the false value is visible in memory at once but may
        // reach storage after the screen has closed.
        editor.putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false);
        editor.apply();

        // Runtime permissions exist only from API 23, so older devices skip the request. Request
        // code 30 is passed along, and the activity calls finish at the end of this method without
        // waiting for an answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(DemoActivity.this,
                    new String[] {"android.permission.ACCESS_NOTIFICATION_POLICY"},
                    30);
        }
        // Start the interests picker; its Done opens the main activity
        Intent mainActivity = new Intent(this, SubscribeActivity.class);
        // The clear-task flag, which works only with the new-task one, is added only when
        // copyExtras returns true.
        if (LocationService.copyExtras(getIntent(), mainActivity)) {
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(mainActivity);
        // Scanning starts whatever copyExtras returned, after the next screen has been launched.
        startService(new Intent(this, BeaconScanningService.class));
        finish();
    }

    /**
     * Pages 0 and 1 move forward one page; any other value, 2 included, is treated as the last
     * page. Each call replaces the button's listener, so only the current page's action is active.
     */
    public void showPage(int page) {
        if (page == 0) {
            forwardButton.setText("Вперед");
            dotsView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.dots_1));
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true makes the pager animate to the next page; the page-change listener then
                    // calls showPage(1).
                    pager.setCurrentItem(1, true);
                }
            });
        } else if (page == 1) {
            forwardButton.setText("Вперед");
            dotsView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.dots_2));
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(2, true);
                }
            });
        } else {
            forwardButton.setText("Начать работу");
            dotsView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.dots_3));
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishOnboarding();
                }
            });
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem is called
     * only for positions it does not already hold.
     */
    private class DemoPagerAdapter extends FragmentPagerAdapter {
        DemoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and anything else give geo, notifications and favorites, in line with
            // the three branches of showPage.
            if (position == 0) {
                return GeoDemoFragment.newInstance(position);
            } else if (position == 1) {
                return NotificationsDemoFragment.newInstance(position);
            } else {
                return FavoritesDemoFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Fixed at 3; both getItem and showPage assume positions 0 to 2.
            return 3;
        }
    }
}
