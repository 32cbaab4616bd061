package alpha.sticker.maker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.FirebaseApp;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.lang.ref.WeakReference;

import app.ads.AdMediatorManager;
import app.ads.Subscription;

public class MyApplication extends Application implements Configuration.Provider {

    private static MyApplication instance;

    /**
     * The prompts that interrupt the user: an interstitial before an action (DEFAULT, or COMMUNITY
     * for the community screens) and the remove-ads dialog after one. Each is shown at most once
     * per its interval.
     */
    public enum PromptType {
        DEFAULT(3 * 60 * 1000L),
        COMMUNITY(5 * 60 * 1000L),
        NO_MORE_ADS(24 * 60 * 60 * 1000L);

        private final long intervalMillis;

        PromptType(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }
    }

    private SharedPreferences prefs;
    private boolean adsStarted;
    private WeakReference<Activity> registered = new WeakReference<>(null);

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Fresco in Java mode: the same pipeline runs on a device and on the JVM
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build());
        // What Firebase's init provider does on a device (Robolectric merges no library manifest)
        FirebaseApp.initializeApp(this);
        prefs = getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE);
        Subscription.initialize(prefs.getString("last-subscription", Subscription.forTier(Subscription.Tier.BASIC).getPlanId()));
        loadAds();
    }

    /**
     * WorkManager starts on demand with this configuration (a device's merged manifest starts it
     * at launch; Robolectric merges no library manifest).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * True when the prompt was never shown or its interval has passed since it last was.
     */
    public boolean shouldShow(PromptType type) {
        long last = prefs.getLong("prompt-last-shown-" + type.name(), 0L);
        return System.currentTimeMillis() - last >= type.intervalMillis;
    }

    /**
     * Records that the prompt is shown now.
     */
    public void recordShown(PromptType type) {
        prefs.edit().putLong("prompt-last-shown-" + type.name(), System.currentTimeMillis()).apply();
    }

    /**
     * Starts the ad networks once; queued ad work runs when they are ready.
     */
    public void loadAds() {
        if (!adsStarted) {
            adsStarted = true;
            AdMediatorManager.Companion.getInstance(this).initialize(null);
        }
    }

    public boolean isInterstitialReady() {
        return shouldShow(PromptType.DEFAULT);
    }

    public void onAdShown() {
        recordShown(PromptType.DEFAULT);
    }

    public void register(Activity activity) {
        registered = new WeakReference<>(activity);
    }

    public void unregister(Activity activity) {
        if (registered.get() == activity) registered.clear();
    }

    /**
     * A registered screen coming back picks up the plan saved while it was away.
     */
    public void onResumed() {
        if (registered.get() != null) {
            Subscription.setCurrentFromPlanId(prefs.getString("last-subscription", null));
        }
    }
}
