/*
 * Both sendComplaint overloads wrap their repository call in a Runnable and pass it to send. send
 * calls onSending on every listener on the calling thread and queues the Runnable on a single
 * background thread. The result is posted to the main looper and handed to every listener
 * registered at that moment. With one worker thread, complaints go out one at a time in the order
 * they were sent.
 */
package com.melvetra.pushcard.feedback;

import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends each complaint on a background thread and reports back on the main thread.
 */
public class FeedbackServiceImpl implements FeedbackService {

    private final PushcardApi repository;
    /**
     * Touched by addListener and removeListener, by send on the calling thread, and by the posted
     * delivery on the main thread.
     */
    private final List<FeedbackListener> listeners = new ArrayList<>();
    /**
     * Has one thread, so a second complaint waits until the repository call for the first has
     * returned.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FeedbackServiceImpl(PushcardApi repository) {
        this.repository = repository;
    }

    @Override
    public void addListener(FeedbackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(FeedbackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendComplaint(final String title, final String address, final String problem,
                              final String comment, final String barcode) {
        send(new Runnable() {
            @Override
            public void run() {
                notifyResult(repository.sendComplaint(title, address, problem, comment, barcode));
            }
        });
    }

    @Override
    public void sendComplaint(final String title, final String address, final String problem,
                              final String comment, final String barcode, final String name,
                              final String phone, final String birth, final String gender) {
        send(new Runnable() {
            @Override
            public void run() {
                notifyResult(repository.sendComplaint(title, address, problem, comment, barcode, name, phone, birth, gender));
            }
        });
    }

    private void send(Runnable request) {
        for (FeedbackListener listener : listeners) {
            listener.onSending();
        }
        // Listeners hear onSending before the request starts.
        executor.execute(request);
    }

    private void notifyResult(final Result<Boolean> result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a listener that removes itself in onResult does not
                // disturb the loop.
                for (FeedbackListener listener : new ArrayList<>(listeners)) {
                    // A result carries nothing that ties it to one complaint, and every listener
                    // gets every result.
                    listener.onResult(result);
                }
            }
        });
    }
}
