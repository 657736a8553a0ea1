/*
 * Drives the complaint screen reached from a discount card. openFromCard signs in, shows card c1,
 * taps its complaint button and opens the resulting intent as ComplaintActivity, keeping it in the
 * shared complaint field that each test reads. The tests follow how the send button's enabled
 * state tracks the chosen problem and the comment, what the server's feedback log records, and the
 * result dialog that result() waits for after a send succeeds or fails.
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvetra.pushcard.ComplaintActivity;
import com.melvetra.pushcard.demo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A complaint about a discount, written from its card. */
public class ComplaintTest extends DiscountAppTest {

    /**
     * Set only by openFromCard, so each test calls that helper before touching it.
     */
    private ComplaintActivity complaint;

    private Button openFromCard() {
        signIn();
        SingleDiscountActivity card = card("c1", false).get();
        card.findViewById(R.id.complaintButton).performClick();
        Intent intent = nextScreen(card);
        // Fails at once if the complaint button started some other screen, before its intent is
        // opened as a complaint.
        assertEquals(ComplaintActivity.class.getName(), intent.getComponent().getClassName());
        complaint = open(ComplaintActivity.class, intent);
        return (Button) complaint.findViewById(R.id.sendButton);
    }

    private AlertDialog result() {
        // The dialog comes only after the send finishes, so this waits for an AlertDialog that is
        // also showing rather than taking whatever dialog was created last.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void chosenProblemAndCommentReachTheServer() throws Exception {
        Button send = openFromCard();
        EditText comment = (EditText) complaint.findViewById(R.id.problemComment);
        // With neither a problem nor a comment, send is disabled; a non-empty comment alone
        // enables it, and clearing the comment disables it again.
        assertFalse(send.isEnabled());
        comment.setText("Кассир");
        assertTrue(send.isEnabled());
        comment.setText("");
        assertFalse(send.isEnabled());

        ((RadioGroup) complaint.findViewById(R.id.problemGroup)).getChildAt(1).performClick();
        // Picking the second problem option enables send with an empty comment.
        assertTrue(send.isEnabled());
        comment.setText("Дали 3% вместо 5%");
        send.performClick();
        // The post is asynchronous, so the server's log is polled until it holds exactly one
        // entry.
        waitFor(() -> server.feedback().size() == 1);
        JSONObject sent = server.feedback().get(0);
        assertEquals("feedback/complaint", sent.getString("path"));
        assertEquals("Кофейня «Зёрна»", sent.getString("title"));
        assertEquals("Москва, Тверская ул., 7", sent.getString("addr"));
        assertEquals("Размер скидки другой", sent.getString("problem"));
        assertEquals("Дали 3% вместо 5%", sent.getString("comment"));

        Button back = result().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Вернуться в магазин", back.getText().toString());
        back.performClick();
        runFor(100);
        assertTrue(complaint.isFinishing());
    }

    @Test
    public void failedSendSaysSo() {
        Button send = openFromCard();
        ((EditText) complaint.findViewById(R.id.problemComment)).setText("Закрыто днём");
        // With the server stopped the send fails, and send stays enabled afterwards so the user
        // can try again.
        server.stop();
        send.performClick();
        AlertDialog dialog = result();
        assertEquals("Не получилось отправить отзыв", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(send.isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertTrue(complaint.isFinishing());
    }
}
