/*
 * Edit screen for name, surname, birth date and gender, with an entry point to the phone-change
 * flow. Fields are filled from ProfileManager when the screen is created. The birth date is kept
 * in a DateTime field and the gender as a tag on its view, while the views show formatted text and
 * display names. Done sends the values through updateProfile, and the save listener shows progress
 * when the request starts. On success the listener writes the values to the preference keys the
 * service reads, reports them to analytics and finishes with RESULT_OK. A phone change that
 * returns RESULT_OK makes the phone field reload.
 */
package com.melvetra.pushcard.profile.edit;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.utils.MaskingTextWatcher;
import com.melvetra.pushcard.view.RobotoEditText;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ProfileEditInfoActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener, ProfileManager.ProfileSaveListener {
    private RobotoEditText nameEdit;
    private RobotoEditText surnameEdit;
    private RobotoEditText phoneEdit;
    /**
     * Parallel to genderNames: the entry at index i of one matches index i of the other, with tags
     * being stored and names being shown.
     */
    private String[] genderTags;
    private RobotoEditText birthEdit;
    private RobotoEditText genderEdit;
    private ProfileManager profileService;
    private String[] genderNames;
    private ProgressDialog progressDialog;
    /**
     * Holds the value that will be saved; onDateSet is the only place that changes it, and it is
     * never parsed back from the text field.
     */
    private DateTime birthDate;

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_title);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_grey);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        genderTags = getResources().getStringArray(R.array.gender_tags);
        genderNames = getResources().getStringArray(R.array.genders);

        nameEdit = (RobotoEditText) findViewById(R.id.profile_edit_name);
        surnameEdit = (RobotoEditText) findViewById(R.id.profile_edit_surname);
        birthEdit = (RobotoEditText) findViewById(R.id.profile_edit_birth);
        genderEdit = (RobotoEditText) findViewById(R.id.profile_edit_gender);
        phoneEdit = (RobotoEditText) findViewById(R.id.profile_edit_phone);

        profileService = ((AppComponent) getApplication()).getProfileManager();
        birthDate = profileService.getBirthDate();

        nameEdit.setText(profileService.getFirstName());
        surnameEdit.setText(profileService.getLastName());
        birthEdit.setText(birthDate.format("DD.MM.YYYY"));
        String gender = profileService.getGender();
        // The tag keeps the stored value, used for saving and for preselecting the dialog item,
        // while the text shows its display name.
        genderEdit.setTag(gender);
        genderEdit.setText(genderNames[getGenderIndex(gender)]);
        genderEdit.setOnClickListener(this);

        phoneEdit.addTextChangedListener(new MaskingTextWatcher("*# (###) ###-##-##"));
        // The text is set after the watcher is attached, so the stored number passes through the
        // mask.
        phoneEdit.setText(profileService.getPhone());

        birthEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the picker is open so repeated taps cannot stack dialogs;
                // onDateSet or the dismiss listener enables it again.
                v.setEnabled(false);
                DatePickerDialog dlg = createDatePickerDialog();
                dlg.show();
            }
        });
        findViewById(R.id.profile_edit_phone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileEditInfoActivity.this, ProfileEditPhoneActivity.class);
                // onActivityResult matches request code 1.
                ProfileEditInfoActivity.this.startActivityForResult(intent, 1);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(getString(R.string.profile_update));

        // Gives the phone button the initial focus, so no text field starts focused.
        findViewById(R.id.profile_edit_phone_button).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front, paired with the removal in onPause; a
        // result posted while paused is not delivered here.
        profileService.addSaveListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        profileService.removeSaveListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The SMS screen stores the verified number before RESULT_OK comes back through the
            // phone screen, so reading it again shows the new number.
            phoneEdit.setText(profileService.getPhone());
        }
    }

    private DatePickerDialog createDatePickerDialog() {
        // onCreate fills birthDate from getBirthDate, so this fallback applies only if that value
        // is null.
        DateTime date = birthDate != null ? birthDate : DateTime.now(TimeZone.getDefault());
        // DatePickerDialog counts months 0 to 11 and date4j counts 1 to 12: May is 5 in date4j and
        // 4 here, and onDateSet adds the 1 back.
        DatePickerDialog dialog = new DatePickerDialog(this, this, date.getYear(),
                date.getMonth() - 1, date.getDay());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                birthEdit.setEnabled(true);
            }
        });
        return dialog;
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
                // The up arrow acts as back and leaves without saving.
                onBackPressed();
                break;
            }
            case R.id.action_done_grey: {
                String name = nameEdit.getText().toString();
                String surname = surnameEdit.getText().toString();
                String gender = genderEdit.getTag().toString();
                // Nothing is checked locally; the screen waits for onSaveResult to learn the
                // server's answer.
                profileService.updateProfile(name, surname, birthDate, gender);
                break;
            }
        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Example: the picker reports January as month 0, which is stored as month 1.
        birthDate = DateTime.forDateOnly(year, month + 1, day);
        birthEdit.setText(birthDate.format("DD.MM.YYYY"));
        birthEdit.setEnabled(true);
    }

    @Override
    public void onSaveFinished() {
        // The service calls this when the request starts, so this is where the progress dialog
        // opens.
        progressDialog.show();
    }

    @Override
    public void onSaveResult(final Result<Boolean> result) {
        progressDialog.dismiss();
        if (!result.isSuccess()) {
            showErrorDialog(result.error);
        } else {
            // The service does not store saved values, so this screen writes them under the keys
            // that the getters and getAge read, with BIRTH in the YYYY-MM-DD layout they parse.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.melvetra.pushcard.preferences.USERNAME", nameEdit.getText().toString());
            editor.putString("com.melvetra.pushcard.preferences.SURNAME", surnameEdit.getText().toString());
            editor.putString("com.melvetra.pushcard.preferences.GENDER", genderEdit.getTag().toString());
            editor.putString("com.melvetra.pushcard.preferences.BIRTH", birthDate.format("YYYY-MM-DD"));
            editor.apply();

            AnalyticsTracker.reportDeviceState(this);
            Map<String, Object> properties = new HashMap<>();
            properties.put("$first_name", nameEdit.getText().toString());
            properties.put("$last_name", surnameEdit.getText().toString());
            properties.put("Gender", genderEdit.getTag().toString());
            properties.put("Date of birth", birthDate.format("YYYY-MM-DD"));

            AnalyticsUserProfile.setProfileProperties(this, properties);
            // RESULT_OK tells the caller that the stored profile changed.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The first tag maps to index 0 and every other value maps to 1.
     */
    private int getGenderIndex(String gender) {
        if (gender.equals(genderTags[0])) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_edit_gender) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            // The current tag preselects its item in the list.
            builder.setSingleChoiceItems(genderNames, getGenderIndex(genderEdit.getTag().toString()), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ListView lw = ((AlertDialog) dialog).getListView();
                    int selected = lw.getCheckedItemPosition();
                    // The text and the tag are set from the same index so they stay matched.
                    genderEdit.setText(genderNames[selected]);
                    genderEdit.setTag(genderTags[selected]);
                }
            });
            builder.create().show();
        }
    }
}
