/*
 * Contract for the user's profile: loading and editing it, sign-in state, phone code verification
 * and notification settings. Observers, save, update and data listeners each have a matching add
 * and remove method; ProfileFragment and DrawerMenuFragment add theirs in onCreate and remove them
 * in onDestroy.
 */
package com.melvetra.pushcard.profile;

import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;

import hirondelle.date4j.DateTime;

public interface ProfileManager {
    /**
     * get profile info
     */
    void refresh();

    /**
     * ProfileFragment passes 1 to turn notifications on and 0 to turn them off.
     */
    void setNotifications(int state);

    /**
     * add observer of profile changes
     * @param observer observer
     */
    void addObserver(ProfileObserver observer);

    void addSaveListener(ProfileSaveListener listener);
    void addUpdateListener(ProfileUpdateListener updateListener);

    void removeUpdateListener(ProfileUpdateListener updateListener);

    void addDataListener(ProfileDataListener dataListener);

    void removeDataListener(ProfileDataListener dataListener);
    /**
     * if user is logged in then returns true
     */
    boolean isSignedIn();

    String getFirstName();

    String getLastName();

    DateTime getBirthDate();

    String getGender();

    String getPhone();

    /**
     * Loads the notice settings.
     */
    void loadSettings();

    /**
     * check notification status
     */
    boolean isNotificationsEnabled();

    void requestPhoneCode(String phone);

    void updateProfile(String firstName, String lastName, DateTime birthDate, String gender);

    void setSignedIn(boolean signedIn);

    void removeObserver(ProfileObserver observer);

    void removeSaveListener(ProfileSaveListener listener);

    void verifyPhoneCode(String code);

    /**
     * Told when the sign-in state changes.
     */
    interface ProfileObserver {
        void onSignInChanged(boolean signedIn);
    }

    /**
     * ProfileFragment answers onProfileUpdated by redrawing its name and sign-in layouts.
     */
    interface ProfileUpdateListener {
        void onProfileUpdated();
    }

    interface ProfileSaveListener {
        void onSaveResult(Result<Boolean> result);

        void onSaveFinished();
    }

    /**
     * ProfileFragment shows its switch row when onSettingsLoaded succeeds and resyncs the switch
     * on each onNotificationUpdated.
     */
    interface ProfileDataListener {
        void onSettingsLoaded(Result<NoticeSettings> result);
        void onNotificationUpdated(Result<Boolean> result);
    }
}
