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
     * The profile screen passes 1 to enable and 0 to disable.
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

    String getEmail();

    String getPhone();

    /**
     * get detail info about profile
     */
    void fetchDetails();

    /**
     * check notification status
     */
    boolean isNotificationsEnabled();

    void setUsername(String username);

    void updateProfile(String firstName, String lastName, DateTime birthDate, String email);

    void setActive(boolean active);

    void removeObserver(ProfileObserver observer);

    void removeSaveListener(ProfileSaveListener listener);

    void setAvatarUrl(String avatarUrl);

    /**
     * Told when the notification state changes.
     */
    interface ProfileObserver {
        void onNotificationChanged(boolean isGranted);
    }

    interface ProfileUpdateListener {
        void onProfileUpdated();
    }

    interface ProfileSaveListener {
        void onSaveResult(Result<Boolean> result);

        void onSaveFinished();
    }

    /**
     * Gets the settings load result and the result of a notification update.
     */
    interface ProfileDataListener {
        void onSettingsLoaded(Result<NoticeSettings> result);
        void onNotificationUpdated(Result<Boolean> result);
    }
}
