/*
 * First registration step: the user types a phone number into a field with a masking watcher, and
 * Next or Enter sends it to RegisterService to request an SMS code. On success,
 * RegisterCodeActivity is started with three extras: the raw number, the number as typed with the
 * country prefix for display, and the result's boolean value, which that activity reads as the
 * number-already-in-use flag. The activity listens for results only while resumed. RESULT_OK from
 * the code step or later steps is passed on to this activity's caller.
 */
package com.melvetra.pushcard.profile.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.utils.MaskingTextWatcher;

/*
 * Step 1
 */
public class RegisterPhoneNumberActivity extends BaseActivity implements View.OnKeyListener, RegisterService.Listener {

    private AppCompatEditText phoneInput;
    private RegisterService registerService;
    /**
     * Set just before sendCode, so onResult passes on the same number that was sent.
     */
    private String phoneNumber;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_number_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 1, 5));
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneInput = (AppCompatEditText) findViewById(R.id.register_number);
        phoneInput.setOnKeyListener(this);
        // The mask pattern is 14 characters long, which is the minimum input length submitPhone
        // accepts.
        phoneInput.addTextChangedListener(new MaskingTextWatcher(" ### ###-##-##"));

        AppComponent component = ((AppComponent) getApplication());
        registerService = component.getRegisterManager();
    }

    @Override protected void onResume() {
        super.onResume();
        registerService.addListener(this);
    }

    @Override protected void onPause() {
        super.onPause();
        registerService.removeListener(this);
    }

    @Override public void onBackPressed() {
        // Hides the keyboard after leaving the screen, whether by the back key or by the toolbar
        // up arrow.
        super.onBackPressed();
        hideKeyboard();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_next:
                submitPhone();
                break;
        }
        return true;
    }

    @Override protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override public void onRequestStarted() {

    }

    private String getFullPhoneNumber() {
        String phone = phoneInput.getText().toString();
        // Strips the spaces and dashes the mask inserts and puts register_number_code in front.
        // For example, " 999 123-45-67" becomes that prefix followed by 9991234567.
        return getString(R.string.register_number_code) + phone.replaceAll(" ", "")
                                                               .replace("-", "");
    }

    private void submitPhone() {
        // Input shorter than the full mask gets a toast, and no request is made.
        if (phoneInput.getText().length() < 14) {
            Toast.makeText(RegisterPhoneNumberActivity.this, R.string.error_bad_tel,
                    Toast.LENGTH_SHORT).show();
        } else {
            phoneNumber = getFullPhoneNumber();
            registerService.sendCode(phoneNumber);
        }
    }

    @Override public void onResult(Result<Boolean> result) {
        if (result.isSuccess()) {
            Intent intent = new Intent(RegisterPhoneNumberActivity.this,
                    RegisterCodeActivity.class);
            intent.putExtra("com.melvetra.pushcard.EXTRA_PHONE", phoneNumber);
            // The formatted number keeps the mask's spaces and dashes, and RegisterCodeActivity
            // shows it in its description text.
            intent.putExtra("com.melvetra.pushcard.EXTRA_PHONE_FORMATTED", getString(R.string.register_number_code)
                    + phoneInput.getText().toString());
            // result.result is stored under EXTRA_PHONE_IS_USED, and RegisterCodeActivity reads it
            // with a default of false.
            intent.putExtra("com.melvetra.pushcard.EXTRA_PHONE_IS_USED", result.result);
            startActivityForResult(intent, 1);
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Обработка нажатия Enter
            submitPhone();
            return true;
        }
        return false;
    }
}
