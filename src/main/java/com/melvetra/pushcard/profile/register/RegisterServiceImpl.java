/*
 * Implements RegisterService by running each registration request on a background executor and
 * delivering its outcome to the registered listeners on the main thread. Each request method wraps
 * one PushcardApi call in a Runnable. The Runnable posts onRequestStarted, makes the call, then
 * posts onResult with the returned Result. Listeners are held in a plain list that the step
 * activities add to in onResume and remove from in onPause, so a result reaches whichever
 * listeners are registered when its posted task runs. getNextStep maps the saved preference keys
 * to the step activity at which registration resumes.
 */
package com.melvetra.pushcard.profile.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.utils.CommonUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RegisterServiceImpl implements RegisterService {

    private PushcardApi repository;
    /**
     * Iterated only inside tasks posted to the main looper. The activities change it from their
     * lifecycle callbacks, which also run on the main thread.
     */
    private List<Listener> listeners;
    private final Executor executor;
    private final Handler mainHandler;

    public RegisterServiceImpl(PushcardApi repository) {
        this.repository = repository;
        this.listeners = new ArrayList<>();

        // A cached pool starts a new thread when none is idle, so overlapping requests run in
        // parallel and their results can be posted in any order.
        executor = Executors.newCachedThreadPool();
        // Posting through this handler puts every listener callback on the main thread, where the
        // activities update their views.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendCode(final String phone) {
        class SendCodeTask implements Runnable {
            @Override
            public void run() {
                // onRequestStarted is posted before the call starts, matching the Listener contract.
                notifyListenersComplete();
                // The worker thread waits here until the API call returns its Result, and only
                // then is the result posted.
                final Result<Boolean> result = repository.registerPhone(phone);
                notifyListenersResult(result);
            }
        }
        executor.execute(new SendCodeTask());
    }

    @Override
    public void verifyCode(final String code) {
        class VerifyCodeTask implements Runnable {
            @Override
            public void run() {
                notifyListenersComplete();
                final Result<Boolean> result = repository.registerCode(code);
                notifyListenersResult(result);
            }
        }
        executor.execute(new VerifyCodeTask());
    }

    @Override
    public void setBirthDate(final DateTime birthDate) {
        class SetBirthDateTask implements Runnable {
            @Override
            public void run() {
                notifyListenersComplete();
                final Result<Boolean> result = repository.registerBirthDate(birthDate);
                notifyListenersResult(result);
            }
        }
        executor.execute(new SetBirthDateTask());
    }

    @Override
    public void setGender(final String gender) {
        class SetGenderTask implements Runnable {
            @Override
            public void run() {
                notifyListenersComplete();
                final Result<Boolean> result = repository.registerGender(gender);
                notifyListenersResult(result);
            }
        }
        executor.execute(new SetGenderTask());
    }

    @Override
    public void setName(final String firstName, final String surname) {
        class SetNameTask implements Runnable {
            @Override
            public void run() {
                notifyListenersComplete();
                final Result<Boolean> result = repository.registerName(firstName, surname);
                notifyListenersResult(result);
            }
        }
        executor.execute(new SetNameTask());
    }

    @Override
    public Class<?> getNextStep(Context context) {
        SharedPreferences prefs = CommonUtils.getPreferences(context);

        // Every call also tracks a Registration event, before any step is chosen.
        AnalyticsTracker.trackEvent(context, "Registration");

        // Later checks override earlier ones, so the furthest saved key wins. With
        // TELEPHONE_NUMBER and GENDER saved but no BIRTH, the result is RegisterBirthDateActivity;
        // with none of the keys saved, it is RegisterPhoneNumberActivity.
        Class<?> step = RegisterPhoneNumberActivity.class;
        if (prefs.contains("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER")) {
            step = RegisterGenderActivity.class;
        }
        if (prefs.contains("com.melvetra.pushcard.preferences.GENDER")) {
            step = RegisterBirthDateActivity.class;
        }
        if (prefs.contains("com.melvetra.pushcard.preferences.BIRTH")) {
            step = RegisterNameActivity.class;
        }
        return step;
    }

    /**
     * Posts a task that calls onRequestStarted on each listener registered at the moment the task
     * runs.
     */
    private void notifyListenersComplete() {
        class NotifyCompleteTask implements Runnable {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onRequestStarted();
                }
            }
        }
        mainHandler.post(new NotifyCompleteTask());
    }

    /**
     * The same Result instance is handed to every listener, in the order the listeners were added.
     */
    private void notifyListenersResult(final Result<Boolean> result) {
        class NotifyResultTask implements Runnable {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onResult(result);
                }
            }
        }
        mainHandler.post(new NotifyResultTask());
    }
}
