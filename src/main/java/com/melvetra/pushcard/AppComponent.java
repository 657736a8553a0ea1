/*
 * Gives screens one place to reach the app-wide services. BaseActivity and PushcardMainActivity
 * cast their Application to this type and read the discount selection, connection manager, launch,
 * subscription, profile and config services from it in onCreate.
 */
package com.melvetra.pushcard;

import com.melvetra.pushcard.beacon.BeaconController;
import com.melvetra.pushcard.beacon.BeaconLogger;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.discount.DiscountDataSource;
import com.melvetra.pushcard.discount.DiscountSelection;
import com.melvetra.pushcard.deeplink.DiscountStore;
import com.melvetra.pushcard.feedback.FeedbackPrompt;
import com.melvetra.pushcard.feedback.FeedbackService;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.launch.LaunchDataSource;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.profile.register.RegisterService;
import com.melvetra.pushcard.promo.PromoRepository;
import com.melvetra.pushcard.subscribe.SubscribeModel;

public interface AppComponent {

    FeedbackService getFeedbackService();

    LaunchDataSource getLaunchManager();

    SubscribeModel getSubscriptionManager();

    ProfileManager getProfileManager();

    CompaniesPresenter getCompaniesManager();

    FeedbackPrompt getFeedbackPrompt();

    DiscountStore getDiscountStore();

    DiscountDataSource getDiscountDataSource();

    ImageLoader getImageManager();

    PromoRepository getPromoManager();

    /**
     * BaseActivity registers for activation callbacks on the object returned here when its
     * requiresDiscountCheck returns true, and removes them in onDestroy.
     */
    DiscountSelection getDiscountSelection();

    RegisterService getRegisterManager();

    ConfigManager getConfigManager();

    /**
     * Every BaseActivity adds itself as a state listener on this in onCreate and removes itself in
     * onDestroy.
     */
    IConnectionManager getConnectionManager();

    BeaconController getBeaconController();

    BeaconLogger getBeaconLogger();

}
