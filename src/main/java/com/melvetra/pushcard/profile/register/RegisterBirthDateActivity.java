/*
 * Fourth registration step: the user picks a birth date in a date picker dialog, Next saves it to
 * preferences as YYYY-MM-DD and sends it through the shared RegisterService, and a successful
 * result opens RegisterNameActivity. The activity gets request results only while resumed, because
 * it adds itself as a listener in onResume and removes itself in onPause. A failed result deletes
 * the saved preference again, so getNextStep in RegisterServiceImpl does not count this step as
 * done. When the following step finishes with RESULT_OK, this activity passes RESULT_OK back and
 * finishes too.
 */
package com.melvetra.pushcard.profile.register;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

/*
 * Step 4
 */
public class RegisterBirthDateActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        RegisterService.Listener {

    private AppCompatEditText birthDateInput;
    /**
     * Null until the picker reports a date. While it is null, Next does nothing and the picker
     * opens on today's date.
     */
    private DateTime selectedBirthDate;
    private RegisterService registerService;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_birth_date_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The steps string gets the current step and the total, here 4 of 5.
        toolbar.setTitle(getString(R.string.steps, 4, 5));
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        birthDateInput = (AppCompatEditText) findViewById(R.id.register_birth_date);
        birthDateInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Disabling the field stops a second tap from stacking another dialog on top. The
                // dismiss listener and onDateSet enable it again.
                v.setEnabled(false);
                createDatePickerDialog().show();
            }
        });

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
                if (selectedBirthDate != null) {
                    // The preference is written before the request so onResult can read it back
                    // for analytics on success, and onResult removes it on failure. For example,
                    // 15 March 2000 is stored as 2000-03-15.
                    prefs.edit().putString("com.melvetra.pushcard.preferences.BIRTH", selectedBirthDate.format("YYYY-MM-DD")).apply();
                    registerService.setBirthDate(selectedBirthDate);
                }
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
        // Request code 1 is the code used to start RegisterNameActivity. RESULT_OK from it means
        // registration finished, so the result is passed back up the chain of steps.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private DatePickerDialog createDatePickerDialog() {
        DateTime initialDate;
        if (selectedBirthDate != null) {
            initialDate = selectedBirthDate;
        } else {
            TimeZone defaultTimeZone = TimeZone.getDefault();
            initialDate = DateTime.now(defaultTimeZone);
        }

        // DatePickerDialog counts months from 0 while date4j counts from 1, so March (3) is passed
        // as 2, and onDateSet adds the 1 back.
        DatePickerDialog dialog = new DatePickerDialog(this, this, initialDate.getYear(), initialDate.getMonth() - 1, initialDate.getDay());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                birthDateInput.setEnabled(true);
            }
        });

        return dialog;
    }

    @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Example: the picker reports 2000, 2, 15. This gives 2000-03-15, which the field shows as
        // 15.03.2000.
        selectedBirthDate = DateTime.forDateOnly(year, monthOfYear + 1, dayOfMonth);
        birthDateInput.setText(selectedBirthDate.format("DD.MM.YYYY"));
        birthDateInput.setEnabled(true);
    }

    @Override public void onRequestStarted() {

    }

    @Override public void onResult(Result<Boolean> result) {
        if (!result.isSuccess()) {
            prefs.edit()
                 .remove("com.melvetra.pushcard.preferences.BIRTH")
                 .apply();
            showErrorDialog(result.error);
        } else {
            // The analytics value is read back from the stored preference rather than from
            // selectedBirthDate, so it uses the YYYY-MM-DD form.
            AnalyticsUserProfile.setProfileProperty(this, "Date of birth",
                    prefs.getString("com.melvetra.pushcard.preferences.BIRTH", ""));
            startActivityForResult(new Intent(RegisterBirthDateActivity.this, RegisterNameActivity.class),
                    1);
        }
    }
}
