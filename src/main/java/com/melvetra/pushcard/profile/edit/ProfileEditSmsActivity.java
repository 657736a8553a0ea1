/*
 * Second step of the phone change. The screen shows the number the code was sent to, takes the
 * code from the user and verifies it through ProfileManager. Resending the code and verifying it
 * both report through onSaveResult, so the codeSubmitted flag tells the two results apart. After a
 * successful check the new number is stored in preferences and analytics, the keyboard is hidden
 * and the screen finishes with RESULT_OK, which the phone step passes back to the info screen.
 */
package com.melvetra.pushcard.profile.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.view.RobotoEditText;

public class ProfileEditSmsActivity extends BaseActivity implements View.OnKeyListener,
        ProfileManager.ProfileSaveListener {
    private RobotoEditText codeEdit;
    /**
     * True from submitting a code until a successful check; a resend or a successful result clears
     * it.
     */
    private boolean codeSubmitted = false;
    private ProfileManager profileService;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileService = ((AppComponent) getApplication()).getProfileManager();
        // Registered at creation rather than in onResume, unlike the other edit screens, and
        // removed in onDestroy.
        profileService.addSaveListener(this);
        setContentView(R.layout.profile_edit_sms_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 2, 2));
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_grey);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        codeEdit = (RobotoEditText) findViewById(R.id.profile_edit_code_edit_text);
        codeEdit.setOnKeyListener(this);

        Intent intent = getIntent();
        // The plain number is used for resending and storing; the formatted extra is only
        // displayed.
        phoneNumber = intent.getStringExtra("com.melvetra.pushcard.EXTRA_PHONE");
        String phoneFormatted = intent.getStringExtra("com.melvetra.pushcard.EXTRA_PHONE_FORMATTED");


        TextView codeDescriptionTextView = (TextView) findViewById(R.id.profile_edit_code_description_text_view);
        codeDescriptionTextView.setText(getString(R.string.register_code_description, phoneFormatted));

        findViewById(R.id.profile_edit_code_repeat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that the coming success result is read as a resend and not as a
                // verification.
                codeSubmitted = false;
                profileService.requestPhoneCode(phoneNumber);
            }
        });
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done_grey, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_done_grey: {
                submitCode();
                break;

            }
        }
        return true;
    }

    private void submitCode() {
        // Codes shorter than five characters are rejected without sending a request.
        final int minCodeLength = 5;
        String smsCode = codeEdit.getText().toString();
        if (smsCode.length() < minCodeLength) {
            Toast.makeText(ProfileEditSmsActivity.this, R.string.error_bad_sms, Toast.LENGTH_SHORT).show();
        } else {
            // Set before the request so that onSaveResult treats its success as a verified code.
            codeSubmitted = true;
            profileService.verifyPhoneCode(smsCode);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            submitCode();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileService.removeSaveListener(this);
    }

    @Override
    public void onSaveResult(Result<Boolean> result) {
        if(result.isSuccess()) {
            if(!codeSubmitted) {
                // The code was only re-sent, not verified
                showMessageDialog(R.string.register_code_title, R.string.send_repeat_sms_code_message);
            } else {
                // Reset so that a later resend result is not read as a verification.
                codeSubmitted = false;

                AnalyticsUserProfile.setProfileProperty(this, "$phone", phoneNumber);

                // Uses the key that getPhone reads, so the info screen shows this number when it
                // reloads on RESULT_OK.
                prefs.edit().putString("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER", phoneNumber).apply();
                setResult(RESULT_OK);

                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the screen closes.
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                finish();
            }
        } else {
            // codeSubmitted keeps its value here; a resend clears it and a new submit sets it
            // again.
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onSaveFinished() {

    }

}
