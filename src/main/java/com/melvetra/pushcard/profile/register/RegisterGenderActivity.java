/*
 * Third registration step: tapping the female or male button stores that button's tag as the
 * gender in preferences and sends it through RegisterService. A successful result records the
 * gender for analytics and opens RegisterBirthDateActivity. A failed result removes the stored
 * preference, so getNextStep does not skip this step. Listener registration follows onResume and
 * onPause, and RESULT_OK from the following steps is passed back up the chain.
 */
package com.melvetra.pushcard.profile.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;

/*
 * Step 3
 */
public class RegisterGenderActivity extends BaseActivity implements View.OnClickListener, RegisterService.Listener {

    private RegisterService registerService;
    /**
     * Tag string of the last tapped button; null until a button is tapped.
     */
    private String selectedGender;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_gender_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 3, 5));
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.register_female_button).setOnClickListener(this);
        findViewById(R.id.register_male_button).setOnClickListener(this);

        AppComponent component = ((AppComponent) getApplication());
        registerService = component.getRegisterManager();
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
                // Next resubmits the last tapped gender, the same way a tap does. Before a gender
                // is tapped it does nothing.
                if (selectedGender == null) {
                    break;
                }
                prefs.edit()
                     .putString("com.melvetra.pushcard.preferences.GENDER", selectedGender)
                     .apply();
                registerService.setGender(selectedGender);
        }
        return true;
    }

    @Override protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        registerService.addListener(this);
    }

    @Override protected void onPause() {
        super.onPause();
        registerService.removeListener(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from RegisterBirthDateActivity, started with request code 1, means
        // registration was completed further on.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override public void onClick(View v) {
        // The gender value sent to the service is the view's tag, so each button needs a tag in
        // the layout or this line throws.
        selectedGender = v.getTag().toString();
        // Saved before the request so onResult can read it back. Every tap sends a new request,
        // even if an earlier one has not returned yet.
        prefs.edit()
             .putString("com.melvetra.pushcard.preferences.GENDER", selectedGender)
             .apply();
        registerService.setGender(selectedGender);
    }

    @Override public void onRequestStarted() {

    }

    @Override public void onResult(Result<Boolean> result) {
        if (!result.isSuccess()) {
            prefs.edit()
                 .remove("com.melvetra.pushcard.preferences.GENDER")
                 .apply();
            showErrorDialog(result.error);
        } else {
            // The fallback undefined is used only if the preference is missing by the time the
            // success result arrives.
            AnalyticsUserProfile.setProfileProperty(this, "Gender",
                    prefs.getString("com.melvetra.pushcard.preferences.GENDER", "undefined"));
            startActivityForResult(new Intent(RegisterGenderActivity.this, RegisterBirthDateActivity.class),
                    1);
        }
    }
}
