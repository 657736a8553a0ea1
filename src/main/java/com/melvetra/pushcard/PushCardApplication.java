/*
 * Application entry point that starts crash reporting, writes shared defaults and builds one
 * instance of each app-wide service in onCreate, then hands them out through the AppComponent
 * getters. Many of these services receive the static PushCardApiClient created there, so it must
 * exist before they are constructed. It also registers Bluetooth-state and connectivity receivers
 * and configures the Universal Image Loader singleton. Through its own activity lifecycle
 * callbacks it counts started activities, recording analytics when the app moves to and from the
 * background.
 */
package com.melvetra.pushcard;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.api.NetworkReceiver;
import com.melvetra.pushcard.api.PushCardApiClient;
import com.melvetra.pushcard.beacon.BeaconController;
import com.melvetra.pushcard.beacon.BeaconDiscountController;
import com.melvetra.pushcard.beacon.BeaconLogger;
import com.melvetra.pushcard.beacon.BluetoothStateReceiver;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.companies.CompanySearchManager;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.connection.NetworkConnectionManager;
import com.melvetra.pushcard.discount.DiscountController;
import com.melvetra.pushcard.discount.DiscountDataSource;
import com.melvetra.pushcard.discount.DiscountSelection;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.api.PushApiImpl;
import com.melvetra.pushcard.feedback.FeedbackPrompt;
import com.melvetra.pushcard.feedback.FeedbackPromptPrefs;
import com.melvetra.pushcard.feedback.FeedbackService;
import com.melvetra.pushcard.feedback.FeedbackServiceImpl;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.UilImageLoader;
import com.melvetra.pushcard.launch.DefaultLaunchDataSource;
import com.melvetra.pushcard.launch.LaunchDataSource;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.profile.ProfileServiceImpl;
import com.melvetra.pushcard.profile.register.RegisterService;
import com.melvetra.pushcard.profile.register.RegisterServiceImpl;
import com.melvetra.pushcard.promo.PromoRepository;
import com.melvetra.pushcard.promo.PromoRepositoryImpl;
import com.melvetra.pushcard.deeplink.DiscountStore;
import com.melvetra.pushcard.deeplink.PushServiceImpl;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.subscribe.SubscriptionServiceImpl;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.FileLogger;
import com.melvetra.pushcard.utils.PreferenceStore;
import com.melvetra.pushcard.demo.R;

import io.fabric.sdk.android.Fabric;

public class PushCardApplication extends Application implements Application.ActivityLifecycleCallbacks, AppComponent {
    /**
     * Static handles are set in onCreate and stay null until the application has been created.
     * This class never assigns currentSubscription.
     */
    public static PushCardApplication instance;
    public static PushCardApiClient dataManager;
    public static Subscription currentSubscription;

    private static final String TAG = "PushCardApplication";
    private ConfigManager configManager;
    private RegisterService registrationService;
    private CompaniesPresenter companyService;
    private SubscribeModel subscriptionService;
    private FeedbackService feedbackService;
    private LaunchDataSource launchService;
    private ProfileManager profileService;
    private PromoRepository promoService;
    private ImageLoader imageService;
    private DiscountDataSource discountService;
    private BeaconController beaconService;
    private DiscountStore pushService;
    private DiscountSelection discountSelection;
    private IConnectionManager connectionManager;
    private BeaconLogger beaconLogger;
    private FeedbackPrompt feedbackPrompt;
    private NetworkReceiver networkReceiver;

    // number of activities currently started, used to detect the app going to background
    private int startedActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first so failures in the rest of setup are captured.
        Fabric.with(this, new Crashlytics());

        instance = this;
        // The counter is reset before the callbacks are registered, so the first started activity
        // sees zero.
        startedActivityCount = 0;
        registerActivityLifecycleCallbacks(this);
        // Defaults are written before any service is built.
        initDefaults();
        // Drops the saved last-fragment key on every process start, so a value from an earlier run
        // is never read.
        CommonUtils.getPreferences(this).edit().remove("com.melvetra.pushcard.preferences.LAST_FRAGMENT").apply();
        // The shared client must be created before the services below that take it as a
        // constructor argument.
        dataManager = new PushCardApiClient(this, new PushApiImpl());
        initImageLoader();
        configManager = new ConfigManager(this);
        beaconLogger = new BeaconLogger(this);
        registrationService = new RegisterServiceImpl(dataManager);
        companyService = new CompanySearchManager(dataManager, this);
        subscriptionService = new SubscriptionServiceImpl(dataManager);
        launchService = new DefaultLaunchDataSource(this, dataManager);
        profileService = new ProfileServiceImpl(this, dataManager);
        promoService = new PromoRepositoryImpl(dataManager);
        imageService = new UilImageLoader(this);
        discountSelection = new DiscountSelection();
        discountService = new DiscountController(dataManager);
        // Depends on configManager, which is therefore created before it.
        pushService = new PushServiceImpl(this, configManager);
        beaconService = new BeaconDiscountController(dataManager, this, this);
        feedbackService = new FeedbackServiceImpl(dataManager);
        connectionManager = new NetworkConnectionManager(this);
        feedbackPrompt = new FeedbackPromptPrefs(this);

        // The network receiver is kept in a field, while the Bluetooth receiver is registered
        // without any reference to it.
        networkReceiver = new NetworkReceiver();
        registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        AnalyticsTracker.reportDeviceState(this);
        AnalyticsUserProfile.updateProfile(this);
        FileLogger.debug(TAG, "Application initialized");

    }

    private void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        // Five loader threads. Only one size per image is kept in memory, and images are cached in
        // memory and on disk by default.
        builder.threadPoolSize(5);
        builder.denyCacheImageMultipleSizesInMemory();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
        builder.defaultDisplayImageOptions(options);
        // Disk cache files are named by the hashing generator c, so the same URI always maps to
        // the same file name.
        builder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.a.a.b.c());
        // 50 * 1024 * 1024 gives 52,428,800 bytes of disk cache, and the memory cache gets
        // 10,485,760 bytes.
        builder.diskCacheSize(50 * 1024 * 1024);
        builder.memoryCacheSize(10 * 1024 * 1024);
        // LIFO runs the most recently queued load first, so the newest request is served before
        // older ones.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        // The library singleton must be initialised before any image is displayed through it.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(builder.build());
    }

    public static PushCardApplication getInstance() {
        return instance;
    }

    /**
     * Each getter returns the single instance built in onCreate and yields null if called before
     * onCreate runs.
     */
    @Override
    public RegisterService getRegisterManager() {
        return registrationService;
    }

    @Override
    public CompaniesPresenter getCompaniesManager() {
        return companyService;
    }

    @Override
    public SubscribeModel getSubscriptionManager() {
        return subscriptionService;
    }

    /**
     * ComplaintActivity obtains the service through this getter.
     */
    @Override
    public FeedbackService getFeedbackService() {
        return feedbackService;
    }

    @Override
    public LaunchDataSource getLaunchManager() {
        return launchService;
    }

    @Override
    public ProfileManager getProfileManager() {
        return profileService;
    }

    @Override
    public PromoRepository getPromoManager() {
        return promoService;
    }

    @Override
    public ImageLoader getImageManager() {
        return imageService;
    }

    @Override
    public DiscountDataSource getDiscountDataSource() {
        return discountService;
    }

    @Override
    public BeaconLogger getBeaconLogger() {
        return beaconLogger;
    }

    @Override
    public DiscountStore getDiscountStore() {
        return pushService;
    }

    @Override
    public DiscountSelection getDiscountSelection() {
        return discountSelection;
    }

    @Override
    public ConfigManager getConfigManager() {
        return configManager;
    }

    @Override
    public IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public BeaconController getBeaconController() {
        return beaconService;
    }

    @Override
    public FeedbackPrompt getFeedbackPrompt() {
        return feedbackPrompt;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count goes from 0 to 1 when the app returns to the foreground. That moment records
        // "App close", the same event name whose timed measurement began when the count last fell
        // to zero.
        if (startedActivityCount == 0) {
            AnalyticsTracker.trackEvent(this, "App close");
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the last started activity stops, the count reaches zero and the app is in the
        // background. The timed event then starts and queued analytics are flushed.
        startedActivityCount--;
        if (startedActivityCount == 0) {
            AnalyticsTracker.startTimedEvent(this, "App close");
            AnalyticsTracker.flush(this);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Stores the image URL format string from resources in PreferenceStore under the config key.
     */
    private void initDefaults() {
        // Before anything builds an image URL (ImageUrls reads the format once).
        PreferenceStore.putString("com.melvetra.pushcard.CONFIG_KEY_IMAGE_URL", getString(R.string.image_url_format));
    }
}
