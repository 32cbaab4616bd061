/*
 * Shows each camera frame and tries to read a QR code from it with ZXing. The camera runs between
 * onResume and onPause. The first frame that decodes sets the result and finishes the activity.
 */
package alpha.qr_scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import camera.CameraSource;

/**
 * Shows the camera and looks for a QR code in each frame. The first one found ends the screen with
 * RESULT_OK and its text in the extra barcode-text; backing out returns nothing.
 */
public class LiveBarcodeScanningActivity extends AppCompatActivity implements CameraSource.FrameListener {

  private ImageView preview;
  private CameraSource camera;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preview = new ImageView(this);
    setContentView(preview);
    camera = new CameraSource(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The camera is started here and stopped in onPause, so it runs only while the screen is
    // resumed.
    camera.start();
  }

  @Override
  protected void onPause() {
    super.onPause();
    camera.stop();
  }

  @Override
  public void onFrame(Bitmap frame) {
    preview.setImageBitmap(frame);
    String text = decode(frame);
    // A frame without a readable code changes nothing, and the next frame is tried.
    if (text != null) {
      setResult(RESULT_OK, new Intent().putExtra("barcode-text", text));
      finish();
    }
  }

  private static String decode(Bitmap frame) {
    // The frame's ARGB pixels are copied row by row, with stride equal to the width, as
    // RGBLuminanceSource expects.
    int[] pixels = new int[frame.getWidth() * frame.getHeight()];
    frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels);
    try {
      return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    } catch (ReaderException e) {
      // A frame with no code is not an error; returning null lets onFrame wait for the next frame.
      return null;
    }
  }
}
