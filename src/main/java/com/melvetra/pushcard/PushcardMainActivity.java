/*
 * Main screen with a navigation drawer. Each menu choice replaces the single page in
 * content_layout, while the support entry opens feedback as a separate activity. On creation it
 * requests location permission, sets up billing and fetches the subscription, and schedules a
 * one-shot background config refresh from the stored last update time. It also starts the location
 * service and routes a discount or promo notification intent to the company screen, with
 * analytics. Resumes and restarts check GPS, Play Services and location permission and prompt
 * through snackbars. onResult reconciles the server subscription with store purchases, and a
 * regained internet connection either runs the first-launch loader or tells the current page to
 * reload.
 */
package com.melvetra.pushcard;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.companies.FavoritesFragment;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.DiscountTabsFragment;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.deeplink.NotificationLogger;
import com.melvetra.pushcard.feedback.FeedbackActivity;
import com.melvetra.pushcard.launch.LaunchDataSource;
import com.melvetra.pushcard.launch.LaunchLoader;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.menu.DrawerMenuActivity;
import com.melvetra.pushcard.menu.MenuTags;
import com.melvetra.pushcard.profile.ProfileFragment;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.promo.TopPromosFragment;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushcardMainActivity extends DrawerMenuActivity
        implements BillingProcessor.IBillingHandler, MenuTags.DrawerMenuListener,
        SubscribeModel.ResultCallback {

    private SubscribeModel subscriptionManager;
    private ConfigManager configManager;

    private BillingProcessor billingProcessor;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    private Snackbar gpsSnackbar = null;
    private LaunchDataSource launchManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Asked only when not yet granted, with request code 3. Later restarts prompt through the
        // snackbar in checkLocationPermission instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
        }
        setContentView(R.layout.pushcard_main_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up indicator is replaced with the menu icon; the toggle built in setupDrawer then
        // handles the home button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu_white_24dp);

        AppComponent app = (AppComponent) getApplication();
        launchManager = app.getLaunchManager();
        subscriptionManager = app.getSubscriptionManager();
        configManager = app.getConfigManager();

        billingProcessor =
                new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        // Billing is initialized and owned purchases are loaded before the subscription fetch
        // starts, because onResult queries isSubscribed and the owned subscription list.
        billingProcessor.initialize();
        billingProcessor.loadOwnedPurchasesFromGoogle();

        // The callback is set before fetchSubscription so that the result reaches onResult.
        subscriptionManager.setResultCallback(this);
        subscriptionManager.fetchSubscription();

        // A page the fragment manager restored, as after a rotation, is the one the menu replaces.
        currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_layout);
        // setupDrawer needs toolbar, which is assigned above.
        setupDrawer();
        checkRouteChange();

        scheduleConfigUpdate();

        ProfileManager profileManager = app.getProfileManager();
        Intent activityIntent = getIntent();

        // The enable-discount prompt is skipped when another screen started this one with the
        // internal-start flag, or when the profile is already signed in.
        if (!activityIntent.getBooleanExtra("com.melvetra.pushcard._IS_INTERNAL_START", false) &&
                !profileManager.isSignedIn()) {
            showEnableDiscountSnackbar();
        }

        Intent intent = new Intent(this, LocationService.class);
        // From API 26 a service started this way must become a foreground service, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        handleNotificationIntent();
    }

    /**
     * Opens the company screen when the activity was started from a discount or promo notification.
     */
    private void handleNotificationIntent() {
        Intent intent = getIntent();
        boolean isDiscountNotification = LocationService.isDiscountIntent(intent);
        boolean isPromoNotification = LocationService.isPromoIntent(intent);
        boolean hasNotificationData = LocationService.isSupportedVersion(intent);
        String notificationType;
        Map<String, Object> props;
        // Acts only when the intent is a discount or promo notification and carries supported
        // data. Any other intent leaves this screen as it is.
        if ((isDiscountNotification || isPromoNotification) && hasNotificationData) {
            Intent discountIntent = new Intent(this, CompanyActivity.class);
            String targetId = LocationService.getExtraId(intent);
            // For a discount the notification id is the company id. For a promo it is the promo
            // id, and the company comes from the POS id extra.
            if (isDiscountNotification) {
                discountIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", targetId);
            } else {
                String companyId = LocationService.getExtraPosId(intent);
                discountIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", companyId);
                discountIntent.putExtra("com.melvetra.pushcard.EXTRA_PROMO_ID", targetId);
            }
            discountIntent.putExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK", true);
            boolean isGeo = LocationService.isFromGeo(intent);
            notificationType = LocationService.getExtraType(intent);
            // The properties hold the brand name whenever present, plus the offer name for promo
            // notifications or the discount value for discount ones.
            props = new ArrayMap<>();
            if(LocationService.hasTitleExtra(intent)) {
                props.put("Brand name", LocationService.getExtraTitle(intent));
            }
            if("promo".equals(notificationType)) {
                if(LocationService.hasLabelAnalyticsExtra(intent)) {
                    props.put("Offer name", LocationService.getExtraLabelAnalytics(intent));
                }
            } else if("discount".equals(notificationType)) {
                if(LocationService.hasValueExtra(intent)) {
                    props.put("Discount", LocationService.getExtraValue(intent));
                }
            }
            // Geo notifications are tracked as geo opens whatever their type. A non-geo promo is
            // tracked as a remote open, and a non-geo discount sends no event.
            if (isGeo) {
                AnalyticsTracker.trackEventWithProps(this, "Open geo push", props);
            } else if ("promo".equals(notificationType)) {
                AnalyticsTracker.trackEventWithProps(this, "Open remote push", props);
            }
            discountIntent.putExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO", isGeo);
            startActivity(discountIntent);
            // Once the company screen is started, the stored notification is taken and the shown
            // notification is canceled by the same target id.
            NotificationLogger.take();
            LocationService.cancelNotification(targetId);
        }
    }

    /**
     * Returns whether Play Services is usable. When the problem can be resolved by the user, an
     * error dialog with request code 9000 is shown first.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI =
                GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }

            return false;
        }

        return true;
    }

    @Override
    protected void setupDrawer() {
        super.setupDrawer();
        // The same string serves as both the open and close description.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_menu_top,
                R.string.drawer_menu_top
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the menu icon in line with the drawer state after restored state has been
        // applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back press has been handled and removes the stored last-page preference.
        CommonUtils.getPreferences(this).edit().remove("com.melvetra.pushcard.preferences.LAST_FRAGMENT").apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsTracker.flush(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the GPS snackbar appears again each time the screen returns
        // with GPS off.
        checkGpsEnabled();
        checkPlayServices();
        hideKeyboard();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkLocationPermission();
    }

    private void checkLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION
        );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionSnackbar(true);
        }
    }

    private void checkGpsEnabled() {
        // Any failure while querying the provider, including a missing location service, is
        // printed and no snackbar is shown.
        try {
            LocationManager locationManager = (LocationManager) getApplicationContext().
                    getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGpsDisabledSnackbar(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gpsSnackbar is shared with the permission snackbar, so the hide branch dismisses whichever
     * of the two was shown last.
     */
    private void showGpsDisabledSnackbar(boolean show) {
        if (show) {
            // Tapping anywhere on the bar opens the system location settings.
            gpsSnackbar = Snackbar.make(findViewById(R.id.drawer_layout), "Геолокация выключена", Snackbar.LENGTH_LONG);
            View v = gpsSnackbar.getView();

            TextView gpsSnackbarTextView = v.findViewById(R.id.snackbar_text);
            gpsSnackbarTextView.setTextColor(getResources().getColor(R.color.secondary_white_color));
            v.setBackgroundResource(R.color.snackbar_bg);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            gpsSnackbar.show();
        } else {
            if (gpsSnackbar != null && gpsSnackbar.isShown()) {
                gpsSnackbar.dismiss();
            }
        }
    }

    private void showLocationPermissionSnackbar(boolean show) {
        if (show) {
            // Tapping the bar opens this app's details page in system settings, where the
            // permission can be granted.
            gpsSnackbar = Snackbar.make(findViewById(R.id.drawer_layout), getText(R.string.no_connection_gps), Snackbar.LENGTH_LONG);
            View v = gpsSnackbar.getView();

            TextView gpsSnackbarTextView = v.findViewById(R.id.snackbar_text);
            gpsSnackbarTextView.setTextColor(getResources().getColor(R.color.secondary_white_color));
            v.setBackgroundResource(R.color.snackbar_bg);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package",getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            gpsSnackbar.show();
        } else {
            if (gpsSnackbar != null && gpsSnackbar.isShown()) {
                gpsSnackbar.dismiss();
            }
        }
    }

    private void showEnableDiscountSnackbar() {

        // Indefinite length, but the handler below dismisses it after 10000 ms. Its action opens
        // the profile page, the same as the drawer entry.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.enable_discount_message,
                Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileSelected();
            }
        });

        View v = snackbar.getView();

        TextView txtview = v.findViewById(R.id.snackbar_text);
        txtview.setTextColor(getResources().getColor(R.color.secondary_white_color));
        // Up to four lines, so the longer message is not cut at the default limit.
        txtview.setMaxLines(4);

        TextView gpsSnackbarTextView = v.findViewById(R.id.snackbar_action);
        gpsSnackbarTextView.setTextColor(getResources().getColor(R.color.primary_app_color));
        v.setBackgroundResource(R.color.snackbar_bg);

        snackbar.show();

        // The Handler is created here on the UI thread, so the dismiss runs on the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        },10000);

    }

    /**
     * Each page entry follows the same order: save its tag, close the drawer, remove the current
     * page in one transaction, then add the new page under its menu tag in another.
     */
    @Override
    public void onTopSelected() {
        saveLastFragment(MenuTags.TAG_TOP);
        drawerLayout.closeDrawers();
        // currentFragment is null when nothing was restored, so the first selection only adds a
        // page.
        if (currentFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(currentFragment)
                    .commit();
        }
        currentFragment = new TopPromosFragment();
        fragmentManager
                .beginTransaction()
                .add(R.id.content_layout, currentFragment, MenuTags.TAG_TOP)
                .commit();
    }

    @Override
    public void onFavoritesSelected() {
        saveLastFragment(MenuTags.TAG_FAVORITES);
        drawerLayout.closeDrawers();
        if (currentFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(currentFragment)
                    .commit();
        }
        currentFragment = new FavoritesFragment();
        fragmentManager
                .beginTransaction()
                .add(R.id.content_layout, currentFragment, MenuTags.TAG_FAVORITES)
                .commit();
    }

    @Override
    public void onDiscountsSelected() {
        saveLastFragment(MenuTags.TAG_DISCOUNTS);
        drawerLayout.closeDrawers();
        if (currentFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(currentFragment)
                    .commit();
        }
        currentFragment = new DiscountTabsFragment();
        fragmentManager
                .beginTransaction()
                .add(R.id.content_layout, currentFragment, MenuTags.TAG_DISCOUNTS)
                .commit();
    }

    @Override
    public void onProfileSelected() {
        // Also reached from the action on the enable-discount snackbar.
        saveLastFragment(MenuTags.TAG_PROFILE);

        if (currentFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(currentFragment)
                    .commit();
        }
        currentFragment = new ProfileFragment();
        drawerLayout.closeDrawers();
        fragmentManager
                .beginTransaction()
                .add(R.id.content_layout, currentFragment, MenuTags.TAG_PROFILE)
                .commit();
    }

    @Override
    public void onSupportSelected() {

        // Support does not replace currentFragment; feedback opens as its own activity with
        // request code 9.
        drawerLayout.closeDrawers();
        startActivityForResult(new Intent(this, FeedbackActivity.class), 9);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home button to open or close the drawer; other items go to the
        // superclass.
        boolean handled = drawerToggle.onOptionsItemSelected(item);
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return handled;
        }
    }

    /**
     * The billing callbacks take no action; store purchases are read only in onResult.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
    }

    @Override
    public void onProductPurchased(String s, TransactionDetails details) {

    }

    @Override
    protected boolean requiresDiscountCheck() {
        // True: the screen registers for discount callbacks and shows the activated-discount
        // banner.
        return true;
    }

    @Override
    public void onConnectionStateChanged(IConnectionManager.Type type, boolean hasConnection) {
        super.onConnectionStateChanged(type, hasConnection);
        // Only a regained internet connection matters; other connection types and losses of
        // connection are ignored.
        if (type.equals(IConnectionManager.Type.INTERNET) && hasConnection) {
            if (launchManager.isFirstLaunch()) {
                // initLoader reuses an existing loader with id 2, so repeated reconnects do not
                // start a second launch load.
                getLoaderManager().initLoader(2, null, new LaunchLoaderCallbacks());
            } else {
                // After the first launch, the current page must implement
                // ConnectionRestoreListener, as this cast requires.
                ConnectionRestoreListener listener = (ConnectionRestoreListener) currentFragment;
                listener.onConnectionRestored();
            }
        }
    }

    /**
     * Message 0 starts the config refresh on a new single-thread executor, which keeps the work
     * off the main thread.
     */
    private Handler.Callback configUpdateHandler = new Handler.Callback() {

        @Override public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override public void run() {
                        configManager.refreshFromServer();
                    }
                });
                // Its thread ends once the refresh has run.
                executor.shutdown();
                break;
            }
            return false;
        }
    };

    private void scheduleConfigUpdate() {
        long lastUpdateTime = prefs.getLong("com.melvetra.pushcard.preferences.CONFIG_LAST_UPDATE_TIME", 0L);
        long elapsed = System.currentTimeMillis() - lastUpdateTime;

        // Example: with a 3600000 ms interval and the last update 1000000 ms ago, the refresh is
        // posted 2600000 ms from now. If no update time is stored, elapsed equals the whole epoch
        // time, the delay is negative and Handler clamps it to zero, so the refresh runs at once.
        // It is scheduled once per onCreate and does not repeat.
        long timeToUpdate = configManager.getRefreshInterval() - elapsed;

        new Handler(configUpdateHandler).sendEmptyMessageDelayed(0, timeToUpdate);
    }

    private class LaunchLoaderCallbacks implements LoaderManager.LoaderCallbacks<Result<String>> {

        @Override
        public Loader<Result<String>> onCreateLoader(int i, Bundle bundle) {
            // Only id 2, the id initLoader uses, builds a loader; it is given the launch,
            // subscription and config services.
            if (i == 2) {
                return new LaunchLoader(PushcardMainActivity.this, launchManager,
                        subscriptionManager, true, configManager);
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Result<String>> loader, Result<String> stringResult) {
            handleLaunchResult(loader, stringResult);
        }

        public void handleLaunchResult(Loader<Result<String>> loader, Result<String> stringResult) {

            // A successful launch load finishes this activity; a failure leaves it open.
            if (stringResult.isSuccess()) {
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<Result<String>> loader) {

        }
    }

    @Override
    public void onResult(Result<Subscription> result) {

        // Only a successful result with a non-null full-access value is applied. It is then stored
        // in the application-wide currentSubscription.
        if(result.isSuccess() && result.result.getFullAccess() != null) {

            PushCardApplication.currentSubscription = result.result;

            // Если он не подписчик
            if(PushCardApplication.currentSubscription.getType().equals("none") ||
                    PushCardApplication.currentSubscription.getType().equals("share")) {

                // The server reports no paid plan but the store has an active vip30 or vip365
                // subscription, so the server record is updated from the store.
                if(billingProcessor.isSubscribed("vip30") ||
                        billingProcessor.isSubscribed("vip365")) {

                    if(billingProcessor.listOwnedSubscriptions() != null) {

                        // Details come from the first owned subscription. The string sent as the
                        // expiry is its purchase time, formatted with the pattern above and a
                        // numeric zone offset such as +0300.
                        TransactionDetails productInfo = billingProcessor.getSubscriptionTransactionDetails(
                                billingProcessor.listOwnedSubscriptions().get(0));
                        if(productInfo != null) {
                            SimpleDateFormat simpleDateFormat =
                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            String expire = simpleDateFormat.format(productInfo.purchaseInfo.purchaseData.purchaseTime);

                            // vip30 is checked first, so if both are owned the monthly plan is
                            // sent.
                            if(billingProcessor.isSubscribed("vip30")) {
                                subscriptionManager.setSubscription("vip_month",
                                        expire, new ArrayList<String>());
                            } else if(billingProcessor.isSubscribed("vip365")) {
                                subscriptionManager.setSubscription("vip_year",
                                        expire, new ArrayList<String>());
                            }
                        }
                    }
                }
            } else if(PushCardApplication.currentSubscription.getType().equals("vip_month") ||
                PushCardApplication.currentSubscription.getType().equals("vip_year")) {

                // The server reports a paid plan that the store no longer holds, so the
                // subscription is reset to none with an empty expiry and no items. Types other
                // than these four leave the subscription untouched.
                if(billingProcessor != null &&
                        !(billingProcessor.isSubscribed("vip30") ||
                                billingProcessor.isSubscribed("vip365"))) {
                    subscriptionManager.setSubscription("none", "",
                            new ArrayList<String>());
                }
            }
        }
    }

}
