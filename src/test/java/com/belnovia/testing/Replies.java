package com.belnovia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A main-looper Handler, as the app's screens pass to their clients, that keeps a copy of each
 * message it gets; await runs the main looper until the reply comes.
 */
public class Replies extends Handler {
    private final List<Message> messages = new ArrayList<>();

    public Replies() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        messages.add(Message.obtain(msg));
    }

    /** The first message with this what, waiting up to 20 s for it. */
    public Message await(int what) throws Exception {
        final Message[] found = new Message[1];
        waitFor(() -> {
            for (Message m : messages) {
                if (m.what == what) {
                    found[0] = m;
                    messages.remove(m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
