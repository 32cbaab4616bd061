package app.ui.pending;

/** What PendingCallback calls once the signal and the listener are both there. */
public interface ReadyListener {
    void onReady();
}
