/*
 * Shows the error of a failed shared-pack lookup as a toast and hides the progress view; no local
 * pack exists yet at this step, so nothing is deleted.
 */
package alpha.sticker.maker;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class SharedLinkFailureListener implements OnFailureListener {

    final SharedLinkSuccessListener linkListener;

    SharedLinkFailureListener(SharedLinkSuccessListener listener) {
        linkListener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(linkListener.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        linkListener.activity.hideProgress();
    }
}
