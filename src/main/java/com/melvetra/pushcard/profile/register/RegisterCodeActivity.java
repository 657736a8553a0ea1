/*
 * Second registration step: the user enters the SMS code sent to the number from step 1, which
 * arrives as intent extras. Both verifyCode and the repeat button's sendCode report through the
 * same onResult, so the codeSubmitting flag tells the two results apart. After a verified code the
 * number is stored in preferences. A new user then goes on to RegisterGenderActivity. For a number
 * already in use, the profile is refreshed and updateListener either resumes at the step
 * getNextStep picks or ends registration. RESULT_OK from any later step is passed back, so the
 * whole chain of step activities closes.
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
import android.widget.TextView;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.ProfileManager;

import java.util.HashMap;
import java.util.Map;

/*
 * Step 2
 */
public class RegisterCodeActivity extends BaseActivity implements View.OnKeyListener, RegisterService.Listener {

    private RegisterService registerService;
    private ProfileManager profileService;
    /**
     * Set on the profile service from create to destroy.
     */
    private ProfileManager.ProfileUpdateListener updateListener;

    /**
     * Raw number as sent to the service. It is used for the repeat request, for analytics and for
     * the stored preference, while the formatted variant is only shown in the description text.
     */
    private String phoneNumber;
    private AppCompatEditText codeInput;
    /**
     * True from a verifyCode call until its result arrives. While it is true, further submits are
     * ignored and the next result is handled as the verification result.
     */
    private boolean codeSubmitting;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_code_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 2, 5));
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppComponent component = ((AppComponent) getApplication());
        registerService = component.getRegisterManager();
        profileService = component.getProfileManager();

        codeSubmitting = false;

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("com.melvetra.pushcard.EXTRA_PHONE");
        String formattedNumber = intent.getStringExtra("com.melvetra.pushcard.EXTRA_PHONE_FORMATTED");

        codeInput = (AppCompatEditText) findViewById(R.id.register_code_edit_text);
        codeInput.setOnKeyListener(this);
        TextView descriptionText = (TextView) findViewById(R.id.register_code_description_text_view);
        descriptionText.setText(getString(R.string.register_code_description, formattedNumber));

        findViewById(R.id.register_code_repeat_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The repeat request leaves codeSubmitting false, so its result shows a message
                // dialog instead of moving on to the next step.
                registerService.sendCode(phoneNumber);
            }
        });

        // Fires after refresh for a number that is already in use. With HAS_STEPS set,
        // registration resumes at the step getNextStep picks from the saved preferences. Otherwise
        // the user is marked registered and the chain closes.
        updateListener = new ProfileManager.ProfileUpdateListener() {
            @Override public void onProfileUpdated() {
                if (prefs.getBoolean("com.melvetra.pushcard.preferences.HAS_STEPS", false)) {
                    Class<?> step = registerService.getNextStep(RegisterCodeActivity.this);
                    Intent intent = new Intent(RegisterCodeActivity.this, step);
                    startActivityForResult(intent, 1);
                } else {
                    // Marks the user signed in and closes this step with RESULT_OK, which
                    // RegisterPhoneNumberActivity passes on to its own caller.
                    profileService.setSignedIn(true);
                    logRegistration();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        profileService.addUpdateListener(updateListener);
    }

    @Override protected void onResume() {
        super.onResume();
        registerService.addListener(this);
    }

    @Override protected void onPause() {
        super.onPause();
        registerService.removeListener(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        profileService.removeUpdateListener(updateListener);
    }

    @Override protected boolean requiresDiscountCheck() {
        return false;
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
                submitCode();
                break;
        }
        return true;
    }

    private void submitCode() {
        if (!codeSubmitting) {
            // Codes shorter than 5 characters are rejected with a toast, and no request is made.
            if (codeInput.getText().length() < 5) {
                Toast.makeText(RegisterCodeActivity.this, R.string.error_bad_sms, Toast.LENGTH_SHORT).show();
            } else {
                // The flag is set before the request starts, so a second Enter or Next press
                // during the request does nothing.
                codeSubmitting = true;
                String code = codeInput.getText().toString();
                registerService.verifyCode(code);
            }
        }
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

    @Override public void onResult(Result<Boolean> result) {
        if (codeSubmitting) {
            codeSubmitting = false;
            if (result.isSuccess()) {
                // Every "+7" in the number is removed for the analytics phone property. For
                // example, +79991234567 becomes 9991234567.
                AnalyticsUserProfile.setProfileProperty(RegisterCodeActivity.this, "$phone", phoneNumber.replace("+7", ""));

                // Once the number is stored, getNextStep returns at least RegisterGenderActivity
                // when registration is resumed later.
                prefs.edit()
                     .putString("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER", phoneNumber)
                     .apply();

                // The extra carries the phone step's result value. True sends a known number
                // through profile refresh and updateListener; false or an absent extra starts the
                // gender step.
                if (getIntent().getBooleanExtra("com.melvetra.pushcard.EXTRA_PHONE_IS_USED", false)) {
                    profileService.refresh();
                } else {
                    Intent regGender = new Intent(RegisterCodeActivity.this, RegisterGenderActivity.class);
                    startActivityForResult(regGender, 1);
                }
            } else {
                showErrorDialog(result.error);
            }
        } else {
            // A result that arrives while not submitting comes from the repeat button. On success
            // it shows the repeat-code message.
            if (result.isSuccess()) {
                showMessageDialog(R.string.register_code_title, R.string.send_repeat_sms_code_message);
            } else {
                showErrorDialog(result.error);
            }
        }
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on key down submits the same way as Next. Returning true consumes the key, so the
        // field does not handle it as well.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Обработка нажатия Enter
            submitCode();
            return true;
        }
        return false;
    }

    private void logRegistration() {
        Map<String, Object> properties = new HashMap<>();
        // The Source property is read from the preferences key Source and is empty if that key was
        // never written.
        properties.put("Source", prefs.getString("Source", ""));
        AnalyticsTracker.trackEventWithProps(this, "Registration", properties);
        AnalyticsTracker.flush(this);
    }
}
