package com.melvetra.pushcard.feedback;

import com.melvetra.pushcard.entities.Result;

/**
 * Sends complaints about a company's discount. Listeners hear on the main thread.
 */
public interface FeedbackService {

    interface FeedbackListener {
        void onSending();

        void onResult(Result<Boolean> result);
    }

    void addListener(FeedbackListener listener);

    void removeListener(FeedbackListener listener);

    void sendComplaint(String title, String address, String problem, String comment, String barcode);

    /**
     * The same complaint with the user's own data.
     */
    void sendComplaint(String title, String address, String problem, String comment, String barcode,
                       String name, String phone, String birth, String gender);
}
