/*
 * Builds an AlertDialog around the rate_dialog layout with a star view and a comment field. The
 * send button starts disabled, and the first star tap enables it and stores the rating in a field.
 * Sending starts a plain thread that posts the comment and rating through the data manager. The
 * result of that call is not read, and the dialog closes without waiting for it.
 */
package com.melvetra.pushcard.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.view.RateStarView;

/**
 * Asks the user to rate the app with stars and an optional comment; the rating is sent to the
 * backend once a star is picked.
 */
public class RateDialogFragment extends DialogFragment {

    public static final String TAG = "RateDialogFragment";

    /**
     * Stays zero until a star is picked, and the send button reads it when tapped.
     */
    private int rating;

    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.rate_dialog, null);
        final EditText comment = (EditText) view.findViewById(R.id.rate_comment);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(R.string.rate_title)
                .setView(view)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The rating picked last is the one sent.
                        send(comment.getText().toString(), rating);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        ((RateStarView) view.findViewById(R.id.rate_stars)).setClickListener(new RateStarView.RatingListener() {
            @Override
            public void onRatingChanged(int value) {
                rating = value;
                // Enables send from the first star onward; nothing turns it off again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here because the dialog's buttons exist only once it is shown; the check
                // rating > 0 keeps send off until a star is picked.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(rating > 0);
            }
        });
        return dialog;
    }

    /**
     * Being static, the thread keeps no reference to the fragment; the empty string fills the
     * contact position that FeedbackActivity fills from its contact field.
     */
    private static void send(final String comment, final int rating) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushCardApplication.dataManager.sendFeedback(comment, "", TAG, rating);
            }
        }).start();
    }
}
