/*
 * Screen shown while Bluetooth is off; it closes with RESULT_OK either when the user taps the skip
 * button or when the base class reports that a Bluetooth connection is up. In both cases the
 * launcher that started it for a result goes on to the next step.
 */
package com.melvetra.pushcard.launch;

import android.os.Bundle;
import android.view.View;

import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.demo.R;

public class BluetoothStartActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_start_layout);

        findViewById(R.id.bluetooth_skip_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bluetooth_skip_button:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    public void onConnectionStateChanged(final IConnectionManager.Type type, final boolean connected) {
        super.onConnectionStateChanged(type, connected);

        // Only a BT connect event closes the screen. Other connection types and disconnects are
        // just passed to the base class.
        if (type.equals(IConnectionManager.Type.BT) && connected) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
