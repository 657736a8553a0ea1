/*
 * Shows a message field and a contact field, and tapping send passes both texts to the data
 * manager on a background thread. The button stays off while the request runs. On success a toast
 * is shown and the screen finishes with RESULT_OK. On failure the error code goes to
 * BaseActivity's error dialog, and the user can try again.
 */
package com.melvetra.pushcard.feedback;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Result;

/**
 * The drawer's support screen: a message and a contact sent to the backend. A sent message
 * closes the screen with RESULT_OK.
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Passed as the third argument of sendFeedback; RateDialogFragment passes its own TAG in that
     * position.
     */
    public static final String TAG = "g";

    private EditText text;
    private EditText contact;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feedback_title);
        setupToolbar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected turns into a plain finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        text = (EditText) findViewById(R.id.feedback_text);
        contact = (EditText) findViewById(R.id.feedback_contact);
        sendButton = findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(text.getText().toString(), contact.getText().toString());
            }
        });
    }

    private void send(final String message, final String email) {
        // Stays off until onPostExecute, so repeated taps cannot start a second request while one
        // is in flight.
        sendButton.setEnabled(false);
        new AsyncTask<Void, Void, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(Void... params) {
                // Runs off the main thread; 0 goes where RateDialogFragment passes its star
                // rating.
                return PushCardApplication.dataManager.sendFeedback(message, email, TAG, 0);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                // Turned back on for both outcomes, so the user can retry after an error.
                sendButton.setEnabled(true);
                if (result.isSuccess()) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showErrorDialog(result.error);
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing by the up arrow sets no result, so the caller gets the default
            // RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }
}
