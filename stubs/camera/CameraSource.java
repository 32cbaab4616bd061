// Stand-in for the device camera (there is none on the JVM host): the frame it gives is the picture
// in the file that the system property camera.standin.image names; without it the camera gives none.
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraSource {

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameListener listener;

    public CameraSource(FrameListener listener) {
        this.listener = listener;
    }

    /** Delivers the picture as a frame on the main thread. */
    public void start() {
        String path = System.getProperty("camera.standin.image");
        Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
        if (frame != null) {
            handler.post(() -> listener.onFrame(frame));
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
