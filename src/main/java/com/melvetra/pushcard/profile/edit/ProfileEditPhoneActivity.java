/*
 * First of two steps for changing the phone number. The screen takes a masked local number, checks
 * its length and asks ProfileManager to send a confirmation code. When the service reports success
 * through the save listener, the SMS step is opened for a result, carrying both the plain number
 * and a display version. When that step returns RESULT_OK this screen passes RESULT_OK on and
 * finishes, so the info screen learns of the change. The listener is registered only between
 * onResume and onPause, so this screen does not receive results of the SMS step's own requests.
 */
package com.melvetra.pushcard.profile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.utils.MaskingTextWatcher;
import com.melvetra.pushcard.view.RobotoEditText;

public class ProfileEditPhoneActivity extends BaseActivity implements View.OnKeyListener,
        ProfileManager.ProfileSaveListener {
    private RobotoEditText phoneEdit;
    private ProfileManager profileService;
    /**
     * The number last sent to requestPhoneCode, handed on to the SMS step for resending and
     * storing.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_phone_layout);
        profileService = ((AppComponent) getApplication()).getProfileManager();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.steps, 1, 2));
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_grey);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneEdit = (RobotoEditText) findViewById(R.id.profile_edit_phone_number);

        // Pressing Enter on the keyboard submits, the same as the next menu item.
        phoneEdit.setOnKeyListener(this);

        phoneEdit.addTextChangedListener(new MaskingTextWatcher(" ### ###-##-##"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        profileService.addSaveListener(this);
    }

    @Override
    public void onSaveFinished() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        profileService.removeSaveListener(this);
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // hideKeyboard runs after the back handling.
        hideKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.next_menu_grey, menu);
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            submitPhone();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_next: {
                submitPhone();
                break;
            }
        }
        return true;
    }

    private void submitPhone() {
        // The mask " ### ###-##-##" has 14 characters (two spaces, ten digit slots and two
        // hyphens), so shorter text is rejected.
        final int phoneMinLength = 14; // See format for details
        if (phoneEdit.getText().length() < phoneMinLength) {
            Toast.makeText(ProfileEditPhoneActivity.this, R.string.error_bad_tel, Toast.LENGTH_SHORT).show();
        } else {
            // Kept in a field because the SMS step is opened later, from onSaveResult.
            phoneNumber = buildFormattedPhone();
            profileService.requestPhoneCode(phoneNumber);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the SMS step launched in onSaveResult.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private String buildFormattedPhone() {
        // Example: " 912 345-67-89" becomes "9123456789", and then the register_number_code string
        // is put in front of it.
        String phoneNumberOnly = phoneEdit.getText().toString().replaceAll(" ", "");
        phoneNumberOnly = phoneNumberOnly.replace("-", "");
        String phoneFormatted = getString(R.string.register_number_code) + phoneNumberOnly;
        return phoneFormatted;
    }

    @Override
    public void onSaveResult(Result<Boolean> result) {
        if (result.isSuccess()) {
            Intent intent = new Intent(this, ProfileEditSmsActivity.class);
            intent.putExtra("com.melvetra.pushcard.EXTRA_PHONE", phoneNumber);
            // The display version keeps the mask's spaces and hyphens after the same prefix.
            intent.putExtra("com.melvetra.pushcard.EXTRA_PHONE_FORMATTED", getString(R.string.register_number_code) + phoneEdit.getText().toString());
            startActivityForResult(intent, 1, null);
        } else {
            // On failure the screen stays open so the user can try again.
            showErrorDialog(result.error);
        }
    }
}
