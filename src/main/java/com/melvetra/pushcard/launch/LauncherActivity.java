/*
 * Splash screen that starts a LaunchLoader and, once it finishes, waits on two separate steps
 * before moving on: the location permission flow and the Bluetooth prompt. permissionPending stays
 * true while the permission dialog or its outcome is outstanding, and resumeAfterPermission is set
 * once the Bluetooth step is past. openNextScreen runs from whichever of the two finishes last. It
 * goes to the demo screen on a connected first launch, and otherwise to the main screen with
 * beacon scanning started.
 */
package com.melvetra.pushcard.launch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.beacon.BeaconScanningService;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.demo.DemoActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.utils.CommonUtils;

public class LauncherActivity extends BaseActivity {
    private SubscribeModel subscriptionRepository;
    private ConfigManager configManager;
    private LaunchDataSource dataSource;
    private boolean firstLaunch;
    /**
     * True from showing the location dialog until the permission result, or the denial notice, is
     * handled; openNextScreen is held back while it is set.
     */
    private boolean permissionPending = false;
    /**
     * Set once the Bluetooth step is cleared, telling the permission callbacks that they are the
     * last step and must open the next screen.
     */
    private boolean resumeAfterPermission = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_splash);
        AppComponent appComponent = (AppComponent) getApplication();
        dataSource = appComponent.getLaunchManager();
        subscriptionRepository = appComponent.getSubscriptionManager();
        connectionManager = appComponent.getConnectionManager();
        configManager = appComponent.getConfigManager();

        // Read once here and passed to the loader, so both use the same value for this launch.
        firstLaunch = dataSource.isFirstLaunch();

        if (appComponent.getFeedbackPrompt().isPending()) {
            appComponent.getFeedbackPrompt().handlePending();
        }

        // Id 1 is the only id the callbacks build a loader for.
        getLoaderManager().initLoader(1, null, new LaunchLoaderCallbacks());
    }

    // Shows the location permission dialog. Its dismissal asks for the permission, whose result
    // opens the next screen.
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle("Приложение запрашивает доступ к местоположению");
        builder.setMessage("Пожалуйста, предоставьте доступ, чтобы автоматически получать скидки.");
        builder.setPositiveButton(R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onDismiss(DialogInterface dialog) {
                // Request code 3 is matched in onRequestPermissionsResult. The request is made on
                // dismissal, so any way of closing the dialog leads to the system prompt.
                ActivityCompat.requestPermissions(LauncherActivity.this,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 3);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Received permission result for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionPending = false;
                // Navigates only if the Bluetooth step is already done; otherwise onDataLoaded or
                // onActivityResult does it later, now that permissionPending is false.
                if (resumeAfterPermission) {
                    openNextScreen();
                }
            } else {
                // On denial a notice is shown and the flow goes on once it is dismissed, so
                // denying the permission does not block the launch.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
                builder.setTitle("Функциональность ограничена");
                builder.setMessage("Вы не сможете получать скидки автоматически.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        permissionPending = false;
                        if (resumeAfterPermission) {
                            openNextScreen();
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                    }
                });
                dialog.show();
            }
        }
    }

    private void onDataLoaded(Result<String> result) {
        // A failed load shows an error dialog but does not stop the flow; navigation still
        // proceeds below.
        if (!result.isSuccess()) {
            showErrorDialog(result.error);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Set before the Bluetooth check so that every later path to openNextScreen sees it.
            permissionPending = true;
            showLocationDialog();
        }

        // With Bluetooth off the user is asked to turn it on first; request 2 then goes on below.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null && !bluetooth.isEnabled()) {
            startActivityForResult(new Intent(this, BluetoothStartActivity.class), 2);
            // Returning here leaves resumeAfterPermission false, so a permission result arriving
            // meanwhile does not navigate; onActivityResult continues the flow.
            return;
        }

        // Example: permission already granted and Bluetooth on, so permissionPending is false and
        // the next screen opens now; with the permission missing, the permission callbacks open it
        // later.
        resumeAfterPermission = true;
        if (!permissionPending) {
            openNextScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            // Only RESULT_OK continues; any other result, such as backing out, leaves the splash
            // screen open without navigating.
            if (resultCode == RESULT_OK) {
                resumeAfterPermission = true;
                if (!permissionPending) {
                    openNextScreen();
                }
            }
        }
    }

    private void openNextScreen() {
        // The splash is finished before the next screen starts, so it does not stay behind it in
        // the back stack.
        finish();

        // The demo path needs both a first launch and a live connection. A first launch while
        // offline goes to the main screen and leaves FIRST_LAUNCH true, so the demo is offered
        // again next time.
        if (firstLaunch && connectionManager.isConnected()) {
            subscriptionRepository = ((AppComponent) getApplication()).getSubscriptionManager();
            Log.d("APP", "WAIT DEBUG");
            Catalog catalog = subscriptionRepository.getSubscriptions();
            subscriptionRepository.saveSubscriptions(catalog);

            SharedPreferences.Editor editor = CommonUtils.getPreferences(this).edit();
            // Cleared only on this path, so isFirstLaunch returns false from the next launch on.
            editor.putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false);
            editor.apply();

            startActivity(new Intent(this, DemoActivity.class));
        } else {
            Intent pushcardIntent = new Intent(this, PushcardMainActivity.class);

            // CLEAR_TASK is added only when copyExtras reports that it copied extras from the
            // launch intent.
            if (LocationService.copyExtras(getIntent(), pushcardIntent)) {
                pushcardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivity(pushcardIntent);
            startService(new Intent(this, BeaconScanningService.class));
        }
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    private class LaunchLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader<Result<String>> onCreateLoader(final int id, final Bundle args) {
            // Any other id gets null.
            return id == 1 ? new LaunchLoader(LauncherActivity.this, dataSource,
                    subscriptionRepository, firstLaunch, configManager) : null;
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object data) {
            // Casts the raw loader result to Result<String>, the type LaunchLoader.loadData
            // returns.
            onLoadResult((Loader<Result<String>>) loader, (Result<String>) data);
        }

        public void onLoadResult(final Loader<Result<String>> loader,
                                 final Result<String> result) {
            onDataLoaded(result);
        }

        @Override
        public void onLoaderReset(final Loader loader) {
        }
    }
}
