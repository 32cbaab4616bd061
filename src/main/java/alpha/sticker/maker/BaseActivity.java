package alpha.sticker.maker;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import java.lang.ref.WeakReference;

import app.ads.ResultSupportActivity;
import app.ads.SuspendTask;

/**
 * Base Activity class that enables edge-to-edge display.
 */
public abstract class BaseActivity extends ResultSupportActivity {

  /**
   * Subclasses that call super.onCreate first get edge-to-edge applied before they set their own
   * content view.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Enable edge-to-edge before calling super.onCreate()
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }

  /**
   * Shown while background work of this activity runs; subclasses with a progress view override it.
   */
  protected void showProgress() {
  }

  protected void hideProgress() {
  }

  /**
   * True once the activity is gone or its state is saved, when fragments can no longer be committed.
   */
  public boolean isDestroyedOrStateSaved() {
    return isDestroyed() || getSupportFragmentManager().isStateSaved();
  }

  /**
   * Runs runnables off the UI thread. Holds the activity weakly; with notifyUi a BaseActivity shows
   * its progress before the work and hides it after.
   */
  public static class ActivityAsyncTask extends SuspendTask<Runnable, Void, Boolean> {

    public static final Factory factory = new Factory();

    public static class Factory {
      public ActivityAsyncTask create(Activity activity) {
        return create(activity, true);
      }

      public ActivityAsyncTask create(Activity activity, boolean notifyUi) {
        return new ActivityAsyncTask(activity, notifyUi);
      }
    }

    private final WeakReference<Activity> activityRef;
    private final boolean notifyUi;

    private ActivityAsyncTask(Activity activity, boolean notifyUi) {
      this.activityRef = new WeakReference<>(activity);
      this.notifyUi = notifyUi;
    }

    private BaseActivity notifiedActivity() {
      Activity activity = activityRef.get();
      return notifyUi && activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    @Override
    protected void onStart() {
      BaseActivity activity = notifiedActivity();
      if (activity != null) activity.showProgress();
    }

    @Override
    protected Boolean doInBackground(Runnable... runnables) {
      for (Runnable r : runnables) {
        if (r != null) r.run();
      }
      return Boolean.TRUE;
    }

    @Override
    protected void onResult(Boolean result) {
      BaseActivity activity = notifiedActivity();
      if (activity != null) activity.hideProgress();
    }

    public ActivityAsyncTask execute(Runnable runnable) {
      start(runnable);
      return this;
    }
  }
}
