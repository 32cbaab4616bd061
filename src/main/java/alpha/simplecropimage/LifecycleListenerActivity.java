/*
 * Base activity that passes its create, start, stop and destroy callbacks on to registered
 * listeners. Helpers such as the progress task in MediaUtils can then follow the activity's
 * lifecycle without subclassing it. Each callback reaches the listeners only after the superclass
 * callback has returned, and listeners are called in the order they were added.
 */
package alpha.simplecropimage;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public abstract class LifecycleListenerActivity extends AppCompatActivity {
    /**
     * Registered listeners in the order they were added; addListener keeps each one at most once,
     * comparing with equals.
     */
    private final ArrayList<ActivityLifecycleListener> listeners = new ArrayList<>();

    /**
     * Provides an empty onActivityCreated only; subclasses still implement the destroy, start and stop
     * callbacks.
     */
    public abstract static class ActivityLifecycleAdapter implements ActivityLifecycleListener {
        @Override
        public void onActivityCreated(LifecycleListenerActivity activity) {
        }
    }

    public interface ActivityLifecycleListener {
        void onActivityCreated(LifecycleListenerActivity activity);

        void onActivityDestroyed(LifecycleListenerActivity activity);

        void onActivityStarted(LifecycleListenerActivity activity);

        void onActivityStopped(LifecycleListenerActivity activity);
    }

    /**
     * A repeat registration is ignored, so a listener can never receive each callback twice.
     */
    public void addListener(ActivityLifecycleListener listener) {
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public void removeListener(ActivityLifecycleListener listener) {
        this.listeners.remove(listener);
    }

    // The size is read once before dispatching, so a listener may remove itself while being notified.
    @Override
    protected void onCreate(Bundle saved) {
        // Edge-to-edge display is enabled before super.onCreate runs, and listeners are told only
        // afterwards.
        EdgeToEdge.enable(this);
        super.onCreate(saved);
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            this.listeners.get(i).onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walks a copy, so a listener that calls removeListener during onActivityDestroyed does
        // not change the list being walked. ProgressTask does exactly that through its dismiss
        // step.
        ArrayList<ActivityLifecycleListener> snapshot = new ArrayList<>(this.listeners);
        int size = snapshot.size();
        for (int i = 0; i < size; i++) {
            snapshot.get(i).onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            this.listeners.get(i).onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            this.listeners.get(i).onActivityStopped(this);
        }
    }
}
