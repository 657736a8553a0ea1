/*
 * Base for the app's screens. On creation it reads shared services from the application and
 * registers for connection changes. When the subclass's requiresDiscountCheck returns true, it
 * also registers for discount activation callbacks, which add or remove a TurnedDiscountFragment
 * banner in turned_discount_container while the screen is resumed. Pause and resume turn on and
 * off an accelerometer listener whose shake detection opens the debug screen. They also record a
 * static pause time shared by all subclasses, so a resume more than a second after the last pause
 * takes the pending notification from NotificationLogger. Themed error and message dialogs are
 * offered to subclasses and fragments.
 */
package com.melvetra.pushcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melvetra.pushcard.api.ErrorMessages;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.debug.DebugInfoActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.BadgeCounter;
import com.melvetra.pushcard.discount.DiscountCallback;
import com.melvetra.pushcard.discount.DiscountSelection;
import com.melvetra.pushcard.discount.TurnedDiscountFragment;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.deeplink.NotificationLogger;
import com.melvetra.pushcard.launch.BluetoothStartActivity;
import com.melvetra.pushcard.launch.LauncherActivity;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.FontUtils;
import com.melvetra.pushcard.utils.PreferenceStore;

/**
 * Base Activity for subscribing to discount notification
 */
public abstract class BaseActivity extends AppCompatActivity
        implements
        SensorEventListener, IConnectionManager.ConnectionStateListener, DiscountCallback {

    private static final String TAG = "a";
    protected DiscountSelection discountSelection;
    protected TextView statusText;
    protected IConnectionManager connectionManager;
    protected TurnedDiscountFragment turnedDiscountFragment;
    protected FragmentManager fragmentManager;
    /**
     * True only between onResume and onPause. Banner transactions are skipped while it is false,
     * because a commit after the state is saved throws IllegalStateException.
     */
    protected boolean resumed;
    protected SharedPreferences prefs;
    /**
     * Read once in onCreate. When true, error dialogs show the raw error code instead of its
     * mapped message, so a change applies only to screens created afterwards.
     */
    private boolean debugMode;
    /**
     * Static, so a pause in one screen is compared with the resume of the next. It stays 0 until a
     * screen other than the launcher or Bluetooth start screen pauses.
     */
    private static long lastPauseTime;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        prefs = CommonUtils.getPreferences(this);
        fragmentManager = getSupportFragmentManager();
        // One banner fragment per activity, reused by every onActivated and onDeactivated pair.
        turnedDiscountFragment = TurnedDiscountFragment.newInstance();

        // The Application object must implement AppComponent, otherwise this cast throws
        // ClassCastException.
        AppComponent component = (AppComponent) getApplication();
        discountSelection = component.getDiscountSelection();
        // Paired with removeCallback in onDestroy under the same condition, so
        // requiresDiscountCheck must give the same answer for the whole life of the activity.
        if (requiresDiscountCheck()) {
            discountSelection.addCallback(this);
        }

        debugMode = PreferenceStore.getBoolean(
                "com.melvetra.pushcard.CONFIG_KEY_ERROR_DEBUG_MODE", false);

        connectionManager = component.getConnectionManager();
        connectionManager.addStateListener(this);
        // onResume registers and onPause unregisters the accelerometer listener on this manager,
        // so it has to be set here first.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    protected void hideKeyboard() {
        // With no focused view nothing is hidden. A NullPointerException thrown inside is printed
        // and ignored.
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    private void takeLastNotification() {
        // The launcher and Bluetooth start screens never consume the stored notification.
        if (this instanceof LauncherActivity) return;
        if (this instanceof BluetoothStartActivity) return;

        NotificationLogger.take();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (requiresDiscountCheck()) {
            // Triggers the selection's notification again now that resumed is true, because
            // onActivated drops calls that arrive while the screen is paused.
            discountSelection.notifyChanged();
        }
        // A shake opens the debug screen, see onSensorChanged
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        checkRouteChange();
    }

    private void checkRouteChange() {
        if (this instanceof LauncherActivity) return;
        if (this instanceof BluetoothStartActivity) return;

        // Example: paused at 5000 ms and resumed at 5400 ms gives 400, not above 1000, so nothing
        // is taken. A resume at 7000 ms gives 2000 and the notification is taken. Before any
        // pause, lastPauseTime is 0 and the gap is the time since boot.
        if (SystemClock.elapsedRealtime() - lastPauseTime > 1000L) {
            takeLastNotification();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // Unregistering here limits shake detection to the screen in front.
        sensorManager.unregisterListener(this);
        recordPauseTime();
    }

    private void recordPauseTime() {
        // Because these screens are excluded, passing through them does not reset the one-second
        // window.
        if (this instanceof LauncherActivity) return;
        if (this instanceof BluetoothStartActivity) return;

        lastPauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the badge counter holds items, all activities of this task's affinity are finished
        // and the main screen is started again. Coming back to any screen therefore lands on
        // PushcardMainActivity, including when that activity restarts itself.
        if(BadgeCounter.getInstance(this).hasItems()) {
            finishAffinity();
            Intent intent = new Intent(this, PushcardMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (requiresDiscountCheck())
            discountSelection.removeCallback(this);
        connectionManager.removeStateListener(this);
    }

    protected void showErrorDialog(String error, DialogInterface.OnClickListener listener) {
        // A network error only switches the connection manager to disconnected. No dialog is shown
        // and the listener is not called.
        if (error.equals("NETWORK_UNAVAILABLE")) {
            connectionManager.setInternetConnected(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        builder.setTitle(R.string.error);

        if (debugMode) {
            builder.setMessage(error);
        } else {
            Integer errorResId = ErrorMessages.getErrorResId(error);
            builder.setMessage(errorResId.intValue());
        }

        builder.setPositiveButton(R.string.ok, listener);

        AlertDialog dialog = builder.create();

        // Button colors are set in onShow because getButton returns the buttons only once the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface arg0) {

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
            }
        });

        dialog.show();
    }

    protected void showErrorDialog(String error) {
        showErrorDialog(error, null);
    }

    /**
     * Unlike showErrorDialog, this takes resource ids for both texts and always has an OK button
     * that dismisses the dialog. Its buttons also get the Roboto Medium typeface.
     */
    protected void showMessageDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources()
                                .getColor(R.color
                                        .primary_app_color));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(getResources()
                                .getColor(R.color
                                        .primary_app_color));
                Typeface typeface = FontUtils.getTypeface(
                        BaseActivity.this, FontUtils.FontType.ROBOTO_MEDIUM);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(typeface);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTypeface(typeface);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivated(CompanyDetail company) {

        if (requiresDiscountCheck()) {
            // Calls made while paused are dropped; the notifyChanged call in onResume delivers the
            // state again.
            if (!resumed) return;
            // The company is set before the isAdded check, so a banner that is already attached
            // also receives the newly activated company.
            turnedDiscountFragment.setCompany(company);
            try {
                if (!turnedDiscountFragment.isAdded()) {
                    fragmentManager
                            .beginTransaction()
                            .add(R.id.turned_discount_container,
                                    turnedDiscountFragment, TurnedDiscountFragment.TAG)
                            .commit();
                }
            } catch (IllegalStateException exception) {
                // A commit after the state was saved throws. The banner is then left unshown
                // instead of crashing the screen.
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onDeactivated() {

        // Nothing is removed if the banner was never added or the screen is not in front.
        if (!turnedDiscountFragment.isAdded() || !resumed) return;
        try {
            fragmentManager
                    .beginTransaction()
                    .remove(turnedDiscountFragment)
                    .commit();
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returning true makes the screen register for discount activation callbacks, refresh them on
     * resume, and let onActivated add the banner.
     */
    protected abstract boolean requiresDiscountCheck();

    @Override
    public void onConnectionStateChanged(IConnectionManager.Type type, boolean hasConnection) {
    }

    /**
     * Accelerometer state for shake detection. lastSensorTime starts at 0, so the first reading
     * sees an interval as large as the current epoch time and a speed near zero.
     */
    private SensorManager sensorManager;
    private long lastSensorTime = 0L;
    private float lastAccelX, lastAccelY, lastAccelZ;

    @Override public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float accelX = event.values[0];
            float accelY = event.values[1];
            float accelZ = event.values[2];
            long curTime = System.currentTimeMillis();

            // Readings are sampled at most once every 100 ms. Readings in between are ignored and
            // do not update the stored values.
            if (curTime - lastSensorTime > 100) {
                long diffTime = curTime - lastSensorTime;
                lastSensorTime = curTime;
                // Compares the sum of the three axes with the previous sampled sum, divided by the
                // elapsed milliseconds. Example: a change of 12 over 110 ms gives 12 / 110 * 10000
                // ≈ 1091, above 1000, so the debug screen opens. A change of 8 over 110 ms gives
                // about 727, and nothing happens.
                float speed = Math.abs(accelX + accelY + accelZ - lastAccelX - lastAccelY - lastAccelZ)
                        / diffTime * 10000;
                // A strong shake opens the debug info screen
                if (speed > 1000) {
                    startActivity(new Intent(this, DebugInfoActivity.class));
                }
                // The stored values advance only on sampled readings, so the next comparison
                // covers the same interval as lastSensorTime.
                lastAccelX = accelX;
                lastAccelY = accelY;
                lastAccelZ = accelZ;
            }
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
