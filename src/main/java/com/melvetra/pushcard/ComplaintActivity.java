/*
 * Screen where a user reports a problem with a company by picking a reason in a radio group,
 * typing a comment, or both, and sends it through the shared FeedbackService. onCreate wires the
 * views, registers the activity as the service's listener, and installs listeners that enable the
 * send button once a reason is picked or text is entered. Tapping send gathers the reason, the
 * comment and the intent extras and calls sendComplaint. The service answers through onResult,
 * which shows a success or error dialog whose button closes the screen, and the listener is
 * removed in onDestroy.
 */
package com.melvetra.pushcard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.feedback.FeedbackService;

import java.util.HashMap;

public class ComplaintActivity extends AppCompatActivity implements FeedbackService.FeedbackListener {
    RadioGroup problemGroup;
    Button cancelButton;
    Button sendButton;
    FeedbackService feedbackService;
    /**
     * Set true the first time a reason is checked and never cleared afterwards, so emptying the
     * comment no longer disables send.
     */
    boolean hasSelectedProblem;

    EditText commentInput;
    /**
     * Holds the brand name from the companyTitle extra and is reused for both the view and the
     * send analytics events.
     */
    HashMap<String, Object> analyticsParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

        problemGroup = (RadioGroup) findViewById(R.id.problemGroup);
        commentInput = (EditText) findViewById(R.id.problemComment);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        sendButton = (Button) findViewById(R.id.sendButton);
        // The application must implement AppComponent for this cast. Registering here is what
        // routes onSending and onResult back to this activity, and onDestroy undoes it.
        feedbackService = ((AppComponent) getApplication()).getFeedbackService();
        feedbackService.addListener(this);
        hasSelectedProblem = false;


        // Keeps the keyboard hidden when the screen opens, and resizes the layout instead of
        // covering it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        AnalyticsTracker.reportDeviceState(this);

        analyticsParams = new HashMap<>();

        analyticsParams.put("Brand name", getIntent().getStringExtra("companyTitle"));

        AnalyticsTracker.trackEventWithProps(this, "Feedback view", analyticsParams);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Send starts disabled. The semitransparent drawable gives the disabled look and is
        // swapped for the solid one when send is enabled.
        sendButton.setEnabled(false);
        sendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_new_button_semitrans));

        problemGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports -1, so only a real checked id enables send.
                if (group.getCheckedRadioButtonId() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_new_button));
                    hasSelectedProblem = true;

                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text enables send, but empty text disables it only if no reason was ever
                // picked. For example, typing "x" and deleting it with no reason picked returns
                // send to disabled, while with a reason picked send stays enabled.
                if (!"".equals(commentInput.getText().toString())) {
                    sendButton.setEnabled(true);
                    sendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_new_button));
                } else if (!hasSelectedProblem) {
                    sendButton.setEnabled(false);
                    sendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_new_button_semitrans));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled at once so repeated taps do not send twice, and onResult turns it back
                // on.
                sendButton.setEnabled(false);

                String complaint = "";
                // With only a comment entered no button is checked, so the id is -1, the lookup
                // yields null and getText throws. The catch then leaves complaint as an empty
                // string.
                try {
                    int selectedId = problemGroup.getCheckedRadioButtonId();
                    RadioButton btnChecked = (RadioButton) findViewById(selectedId);
                    complaint = btnChecked.getText().toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                String title = getIntent().getStringExtra("companyTitle");
                String address = getIntent().getStringExtra("companyAddress");
                String comment = commentInput.getText().toString();
                // barcode stays empty when the intent carries no barcode extra.
                String barcode = "";
                if (getIntent().hasExtra("barcode")) {
                    barcode = getIntent().getStringExtra("barcode");
                }
                // The overload with personal details is used only when a name extra exists and is
                // not a single space. Otherwise the five-argument call sends without them.
                if (getIntent().getStringExtra("name") != null && !" ".equals(getIntent().getStringExtra("name"))) {
                    String name = getIntent().getStringExtra("name");
                    String phone = getIntent().getStringExtra("phone");
                    String birth = getIntent().getStringExtra("birth");
                    String gender = getIntent().getStringExtra("gender");
                    feedbackService.sendComplaint(title, address, complaint, comment, barcode, name, phone, birth, gender);
                } else {
                    feedbackService.sendComplaint(title, address, complaint, comment, barcode);
                }
            }
        });
    }

    @Override
    public void onSending() {
    }

    @Override
    public void onResult(Result<Boolean> result) {
        // Re-enables send whatever the outcome, matching the disable on tap.
        sendButton.setEnabled(true);
        // Hides the keyboard from whichever view holds focus so it does not sit over the dialog.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // A null result counts as failure, since only Boolean.TRUE matches.
        if (Boolean.TRUE.equals(result.result)) {
            // The send event is tracked only on success and reuses the brand-name map built in
            // onCreate.
            AnalyticsTracker.trackEventWithProps(this, "Feedback send", analyticsParams);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            alertDialog.setTitle("Спасибо!");
            alertDialog.setMessage("Ваша жалоба принята, мы уже разбираемся!");
            alertDialog.setPositiveButton("Вернуться в магазин", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            final AlertDialog dialog = alertDialog.create();
            // The button colour is set on show because the dialog's buttons are available only
            // once it is displayed.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                }
            });
            dialog.show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            alertDialog.setTitle("Ошибка!");
            alertDialog.setMessage("Не получилось отправить отзыв");
            // On failure the OK button also finishes the activity, so the typed complaint is not
            // kept for another attempt.
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            final AlertDialog dialog = alertDialog.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before destruction so a late result does not reach a finished activity.
        feedbackService.removeListener(this);
        super.onDestroy();
    }
}
