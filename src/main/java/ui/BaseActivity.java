package ui;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base Activity class that enables edge-to-edge display.
 */
public abstract class BaseActivity extends AppCompatActivity {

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
}
