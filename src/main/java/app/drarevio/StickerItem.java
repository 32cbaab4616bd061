/*
 * Per-slot state shared by the adapter's binding code and its animation callbacks. A null sticker
 * marks a placeholder slot that weight calculations skip.
 */
package app.drarevio;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.graphics.Bitmap;

import com.facebook.animated.webp.WebPImage;

public class StickerItem {
  public interface OnPositionClickListener  {
    void onPositionClick(int absoluteAdapterPosition);
  }

  public String imageUri;
  public Sticker sticker;
  public StickerPack pack;
  public OnPositionClickListener listener;
  public boolean showWarning;
  public Bitmap bitmap;
  public boolean animating;
  public WebPImage animatedImage;

  public StickerItem(OnPositionClickListener l) {
    this.listener = l;
  }
}
