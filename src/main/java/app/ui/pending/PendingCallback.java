package app.ui.pending;

/**
 * Delivers a ready signal to the listener, whether the listener is set before or after the signal.
 */
public class PendingCallback {

    private boolean ready;
    private ReadyListener listener;

    public void setListener(ReadyListener listener) {
        this.listener = listener;
        // A listener set after signalReady() is called once, right away.
        if (ready && listener != null) listener.onReady();
    }

    public void signalReady() {
        ready = true;
        if (listener != null) listener.onReady();
    }

}
