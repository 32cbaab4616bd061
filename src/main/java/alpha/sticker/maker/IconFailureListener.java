/*
 * Reports a failed tray icon download with a toast, clears the shared success flag and runs
 * onDone, the failure countdown. The import then ends in deletion once the remaining downloads
 * report.
 */
package alpha.sticker.maker;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicBoolean;

class IconFailureListener implements OnFailureListener {

    final StickerQuerySuccessListener queryListener;
    final AtomicBoolean succeeded;
    final Runnable onDone;

    IconFailureListener(StickerQuerySuccessListener listener, AtomicBoolean succeeded,
                        Runnable onDone) {
        queryListener = listener;
        this.succeeded = succeeded;
        this.onDone = onDone;
    }


    @Override
    public void onFailure(Exception e) {
        Toast.makeText(queryListener.packListener.linkListener.activity, e.getMessage(),
                Toast.LENGTH_SHORT).show();
        succeeded.set(false);
        onDone.run();
    }
}
