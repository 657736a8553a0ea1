/*
 * Fifth and last registration step: the user enters a first name and a surname, and both are
 * stored in preferences and sent through RegisterService. A failed result removes both
 * preferences. A successful result sets the analytics name properties, hides the keyboard, marks
 * the profile signed in, logs a Registration event and finishes with RESULT_OK. Each earlier
 * step's onActivityResult waits for that RESULT_OK, so the whole stack of step activities closes
 * in turn. Results arrive only while this activity is resumed.
 */
package com.melvetra.pushcard.profile.register;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.api.ErrorMessages;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/*
 * Step 5
 */
public class RegisterNameActivity extends BaseActivity implements View.OnKeyListener, RegisterService.Listener {

    private AppCompatEditText firstNameInput;
    private AppCompatEditText surnameInput;
    private RegisterService registerService;
    private ProfileManager profileService;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_name_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 5, 5));
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firstNameInput = (AppCompatEditText) findViewById(R.id.register_name_text_view);
        surnameInput = (AppCompatEditText) findViewById(R.id.register_surname_text_view);
        // Only the surname field listens for Enter, so pressing Enter in the first-name field does
        // not submit.
        surnameInput.setOnKeyListener(this);

        AppComponent component = ((AppComponent) getApplication());
        registerService = component.getRegisterManager();
        profileService = component.getProfileManager();
    }

    @Override protected void onResume() {
        super.onResume();
        registerService.addListener(this);
    }

    @Override protected void onPause() {
        super.onPause();
        registerService.removeListener(this);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // This step shows a done action instead of next, and onOptionsItemSelected handles it as
        // action_done_white.
        getMenuInflater().inflate(R.menu.menu_done_white, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done_white:
                submitName();
                break;
        }
        return true;
    }

    @Override protected boolean requiresDiscountCheck() {
        return false;
    }

    private void submitName() {
        String firstName = firstNameInput.getText().toString();
        String surname = surnameInput.getText().toString();

        // An empty first name shows the EMPTY_NAME error toast and sends nothing. The surname may
        // be empty and is sent as it is.
        if (CommonUtils.isEmpty(firstName)) {
            Toast.makeText(RegisterNameActivity.this, ErrorMessages.getErrorResId("EMPTY_NAME"),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Both values are saved before the request so onResult can read them for analytics,
            // and both are removed there if the request fails.
            prefs.edit()
                 .putString("com.melvetra.pushcard.preferences.USERNAME", firstName)
                 .apply();
            prefs.edit()
                 .putString("com.melvetra.pushcard.preferences.SURNAME", surname)
                 .apply();

            registerService.setName(firstName, surname);
        }
    }

    @Override public void onRequestStarted() {

    }

    @Override public void onResult(Result<Boolean> result) {
        if (!result.isSuccess()) {
            prefs.edit()
                 .remove("com.melvetra.pushcard.preferences.USERNAME")
                 .remove("com.melvetra.pushcard.preferences.SURNAME")
                 .apply();
            showErrorDialog(result.error);
        } else {
            Map<String, Object> properties = new HashMap<>();
            properties.put("$first_name", prefs.getString("com.melvetra.pushcard.preferences.USERNAME", ""));
            properties.put("$last_name", prefs.getString("com.melvetra.pushcard.preferences.SURNAME", ""));
            AnalyticsUserProfile.setProfileProperties(this, properties);
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard through the focused view's window token before the activity
            // closes.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // RegisterCodeActivity does the same for a number already in use when there are no
            // steps to resume.
            profileService.setSignedIn(true);

            logRegistration();
            // The step that started this one, normally RegisterBirthDateActivity, receives this
            // RESULT_OK under request code 1 and passes it further back.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void logRegistration() {
        Map<String, Object> eventProperty = new HashMap<>();
        // Same event name and Source property as RegisterCodeActivity's logRegistration, followed
        // by a flush of the tracker.
        eventProperty.put("Source", prefs.getString("Source", ""));
        AnalyticsTracker.trackEventWithProps(this, "Registration", eventProperty);
        AnalyticsTracker.flush(this);
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on key down submits like the done action, and returning true consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            submitName();
            return true;
        }
        return false;
    }
}
