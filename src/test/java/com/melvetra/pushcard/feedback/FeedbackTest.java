/*
 * Tests the Support screen. A contact that is not a valid address is refused with an error dialog,
 * and once it is corrected the message is posted, the screen finishes with RESULT_OK, and the
 * server's feedback log holds the text and contact.
 */
package com.melvetra.pushcard.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.demo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's Support screen sends the user's message. */
public class FeedbackTest extends AppTest {

    @Test
    public void supportSendsTheMessageAndRefusesABadEmail() throws Exception {
        signIn();
        FeedbackActivity support = open(FeedbackActivity.class, new Intent(app, FeedbackActivity.class));
        ((EditText) support.findViewById(R.id.feedback_text)).setText("Нет скидки в кофейне");
        ((EditText) support.findViewById(R.id.feedback_contact)).setText("ivan@");
        support.findViewById(R.id.feedback_send).performClick();
        // The refusal is shown as a dialog whose message is the bad-email string.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(support.getString(R.string.error_bad_email),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();

        ((EditText) support.findViewById(R.id.feedback_contact)).setText("ivan@example.ru");
        support.findViewById(R.id.feedback_send).performClick();
        // The screen finishes on its own after a successful send, so the test waits for that
        // before reading the result code.
        waitFor(support::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(support).getResultCode());
        JSONObject sent = server.feedback().get(0);
        assertEquals("Нет скидки в кофейне", sent.getString("text"));
        // Only the start of the sent contact is checked.
        assertTrue(sent.getString("contact").startsWith("ivan@example"));
    }
}
