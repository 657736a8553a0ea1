/*
 * Keeps the signed-in user's profile and notification setting in shared preferences and exchanges
 * them with PushcardApi on background threads. Each network call runs as a small Runnable on a
 * cached thread pool, so several can run at once and finish in any order. Results are written to
 * preferences on the worker thread and handed to listeners by posting to a main-thread Handler.
 * Sign-in observers and save listeners are kept in lists, while the update and data listeners are
 * single slots that a newer registration replaces. The getters read straight from the same
 * preference keys that the tasks and the edit screens write.
 */
package com.melvetra.pushcard.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;
import com.melvetra.pushcard.utils.CommonUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ProfileServiceImpl implements ProfileManager {

    /**
     * A cached pool gives each task an idle or a new thread, so two requests started close
     * together can complete in either order.
     */
    private final Executor executor;
    /**
     * Every listener callback in this class is posted through this handler, so listeners always
     * run on the UI thread.
     */
    private final Handler mainHandler;
    private Context context;
    private SharedPreferences prefs;
    /**
     * setSignedIn notifies these; any number may be registered, and a listener added twice is
     * called twice.
     */
    private List<ProfileObserver> signStateListeners;
    /**
     * Holds at most one listener, because addUpdateListener overwrites the previous one.
     */
    private ProfileUpdateListener signInListener;
    /**
     * Each save listener hears about every request from updateProfile, requestPhoneCode and
     * verifyPhoneCode, since all three report through the same pair of notify methods.
     */
    private List<ProfileSaveListener> requestListeners;
    private PushcardApi api;
    /**
     * A single slot, like signInListener, replaced on each addDataListener.
     */
    private ProfileDataListener dataListener;

    public ProfileServiceImpl(Context context, PushcardApi api) {
        this.context = context;
        this.api = api;
        this.requestListeners = new ArrayList<>();
        this.signStateListeners = new ArrayList<>();
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = CommonUtils.getPreferences(context);
    }

    /**
     * Whole years between the stored BIRTH value and today in the default time zone, or 0 when
     * nothing is stored. The difference of years is lowered by one when today's month is below the
     * birth month, or equal to it with today's day below.
     */
    public static int getAge(Context context) {
        SharedPreferences prefs = CommonUtils.getPreferences(context);
        int age = 0;
        String birthDateStr = prefs.getString("com.melvetra.pushcard.preferences.BIRTH", null);
        if (birthDateStr != null) {
            DateTime today = DateTime.today(TimeZone.getDefault());
            DateTime birthDate = new DateTime(birthDateStr);
            // Example: stored 2000-05-20 and today 2024-05-10 gives 24; the months are equal and
            // day 10 is below 20, so the result is 23.
            age = today.getYear() - birthDate.getYear();
            if (today.getMonth() < birthDate.getMonth()) {
                age--;
            } else if (today.getMonth().equals(birthDate.getMonth()) && today.getDay() < birthDate.getDay()) {
                age--;
            }
        }

        return age;
    }

    @Override
    public void addObserver(ProfileObserver listener) {
        signStateListeners.add(listener);
    }

    @Override
    public void removeObserver(ProfileObserver listener) {
        signStateListeners.remove(listener);
    }

    @Override
    public void addSaveListener(ProfileSaveListener listener) {
        requestListeners.add(listener);
    }

    @Override
    public void removeSaveListener(ProfileSaveListener listener) {
        requestListeners.remove(listener);
    }

    @Override
    public void addUpdateListener(ProfileUpdateListener listener) {
        signInListener = listener;
    }

    @Override
    public void removeUpdateListener(ProfileUpdateListener listener) {
        // Only while it is still the one set, so a newer screen's listener stays.
        if (signInListener == listener) {
            signInListener = null;
        }
    }

    @Override
    public void addDataListener(ProfileDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void removeDataListener(ProfileDataListener listener) {
        if (dataListener == listener) {
            dataListener = null;
        }
    }

    @Override
    public void refresh() {
        class LoadProfileTask implements Runnable {
            @Override
            public void run() {
                // This is a blocking call, which is why it runs on the executor. On failure
                // nothing is stored and no listener is told.
                Result<Profile> result = api.getProfile();
                if(result.isSuccess()) {
                    // Fields are stored only for a registered profile. The activated check below
                    // does not depend on this, so an activated but unregistered profile still
                    // notifies without storing anything.
                    if(result.result.registered) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("com.melvetra.pushcard.preferences.USERNAME", result.result.name);
                        editor.putString("com.melvetra.pushcard.preferences.SURNAME", result.result.surname);
                        editor.putString("com.melvetra.pushcard.preferences.BIRTH", result.result.birthDate);
                        editor.putString("com.melvetra.pushcard.preferences.GENDER", result.result.gender);
                        editor.putString("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER", result.result.tel);
                        editor.putBoolean("com.melvetra.pushcard.preferences.HAS_STEPS", result.result.hasSteps);
                        // apply updates the in-memory values at once and writes to disk later, so
                        // the getters see the new values immediately.
                        editor.apply();
                    }
                    // signInListener is checked on the worker thread and again on the main thread,
                    // where it is called, since it may be removed in between.
                    if(signInListener != null && result.result.activated) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (signInListener != null) {
                                    signInListener.onProfileUpdated();
                                }
                            }
                        });
                    }
                }
            }
        }
        executor.execute(new LoadProfileTask());
    }

    @Override
    public boolean isSignedIn() {
        // Stays false until setSignedIn(true) has stored the flag.
        return prefs.getBoolean("com.melvetra.pushcard.preferences.IS_USER_SIGNED", false);
    }

    @Override
    public void setSignedIn(final boolean signedIn) {
        // This date4j pattern gives a four-digit year, two-digit month and two-digit day joined by
        // hyphens, the same layout that getAge and getBirthDate parse.
        String currentDate = DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD");
        // The current date is stored on every call, both when signing in and when signing out.
        prefs.edit().putBoolean("com.melvetra.pushcard.preferences.IS_USER_SIGNED", signedIn).
                putString("com.melvetra.pushcard.preferences.REGISTERED_DATE", currentDate).apply();

        // Observers run after apply has updated the in-memory preferences, so isSignedIn already
        // returns the new value inside their callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProfileObserver listener : signStateListeners) {
                    listener.onSignInChanged(signedIn);
                }
            }
        });

        AnalyticsTracker.reportDeviceState(context);
        AnalyticsUserProfile.setProfileProperty(context, "Registered", currentDate);
    }

    @Override
    public String getFirstName() {
        return prefs.getString("com.melvetra.pushcard.preferences.USERNAME", "");
    }

    @Override
    public String getLastName() {
        return prefs.getString("com.melvetra.pushcard.preferences.SURNAME", "");
    }

    @Override
    public DateTime getBirthDate() {
        String dateStr = prefs.getString("com.melvetra.pushcard.preferences.BIRTH", null);
        // With no stored birth date the current moment is returned, so the edit screen starts its
        // picker on today.
        return dateStr != null ? new DateTime(dateStr) : DateTime.now(TimeZone.getDefault());
    }

    @Override
    public String getGender() {
        return prefs.getString("com.melvetra.pushcard.preferences.GENDER", null);
    }

    @Override
    public String getPhone() {
        return prefs.getString("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER", null);
    }

    @Override
    public void updateProfile(final String name, final String surname, final DateTime birthDate, final String gender) {
        class UpdateProfileTask implements Runnable {
            @Override
            public void run() {
                // Posts onSaveFinished before the request starts, and the info screen opens its
                // progress dialog on it. Both notifications go to the main queue in order, so
                // listeners see the start before the result.
                notifyRequestStarted();
                // The service stores nothing after a save; the caller writes the new values to
                // preferences once the result succeeds.
                Result<Boolean> result = api.saveProfile(name, surname, birthDate, gender);
                notifyRequestFinished(result);
            }
        }
        executor.execute(new UpdateProfileTask());
    }

    @Override
    public void requestPhoneCode(final String phoneNumber) {
        class RequestPhoneCodeTask implements Runnable {
            @Override
            public void run() {
                notifyRequestStarted();
                // Sending a code and checking it both report through the same save listeners, so a
                // listener must track which request a result belongs to.
                Result<Boolean> result = api.changePhone(phoneNumber);
                notifyRequestFinished(result);
            }
        }
        executor.execute(new RequestPhoneCodeTask());
    }

    @Override
    public void verifyPhoneCode(final String code) {
        class VerifyPhoneCodeTask implements Runnable {
            @Override
            public void run() {
                notifyRequestStarted();
                Result<Boolean> result = api.confirmPhone(code);
                notifyRequestFinished(result);
            }
        }
        executor.execute(new VerifyPhoneCodeTask());
    }

    @Override
    public void loadSettings() {
        class LoadSettingsTask implements Runnable {
            @Override
            public void run() {
                final Result<NoticeSettings> result = api.getSettings();
                if(result.isSuccess()) {
                    // This is the value isNotificationsEnabled reads.
                    prefs.edit().putInt("com.melvetra.pushcard.preferences.DISCOUNT_NOTIFY", result.result.discountNotify).apply();
                    // The listener hears only of a successful load; a failed load posts nothing.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dataListener != null) {
                                dataListener.onSettingsLoaded(result);
                            }
                        }
                    });
                }
            }
        }
        executor.execute(new LoadSettingsTask());
    }

    @Override
    public void setNotifications(final int notifyMode) {
        class SetDiscountTask implements Runnable {
            @Override
            public void run() {
                final Result<Boolean> result = api.saveSettings(notifyMode, 0);
                // Preferences and analytics change only after the server accepts the mode.
                if(result.isSuccess()) {
                    prefs.edit().putInt("com.melvetra.pushcard.preferences.DISCOUNT_NOTIFY", notifyMode).apply();

                    AnalyticsTracker.reportDeviceState(context);
                    // Only mode 1 is reported as enabled, while isNotificationsEnabled treats
                    // every positive mode as enabled.
                    AnalyticsUserProfile.setProfileProperty(context, "Notification", notifyMode == 1);
                }

                // Unlike loadSettings, this posts the result whether or not it succeeded.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataListener != null) {
                            dataListener.onNotificationUpdated(result);
                        }
                    }
                });
            }
        }
        executor.execute(new SetDiscountTask());
    }

    @Override
    public boolean isNotificationsEnabled() {
        // Defaults to 1, so notifications count as on until a mode is stored; any positive value
        // counts as on.
        return prefs.getInt("com.melvetra.pushcard.preferences.DISCOUNT_NOTIFY", 1) > 0;
    }

    /**
     * Posting to the main thread lets worker tasks call this. It invokes onSaveFinished, which the
     * edit screens treat as the signal that a request has started.
     */
    private void notifyRequestStarted() {
        class NotifyRequestStartedTask implements Runnable {
            @Override
            public void run() {
                for (ProfileSaveListener listener : requestListeners) {
                    listener.onSaveFinished();
                }
            }
        }
        mainHandler.post(new NotifyRequestStartedTask());
    }

    /**
     * The result is passed on unchanged, including the error of a failed request.
     */
    private void notifyRequestFinished(final Result<Boolean> result) {
        class NotifyRequestFinishedTask implements Runnable {
            @Override
            public void run() {
                for (ProfileSaveListener listener : requestListeners) {
                    listener.onSaveResult(result);
                }
            }
        }
        mainHandler.post(new NotifyRequestFinishedTask());
    }
}
