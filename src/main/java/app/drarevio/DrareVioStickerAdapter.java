/*
 * Backs a RecyclerView of sticker slots drawn as buttons. It reorders slots by drag and plays
 * animated WebP stickers frame by frame. A drag first swaps list entries in onItemMove;
 * updateStickerOrder then gives the moved sticker a weight between its neighbours and saves it on
 * a background task. Playback starts in PlayClickListener, which loads the animation off the UI
 * thread. scheduleAnimation and AnimationFrameRunnable then alternate between a background hop and
 * the UI thread, one frame per cycle, until the play count runs out or item.animating is cleared.
 * The view tag holds the bound StickerItem, so late callbacks can tell whether the holder was
 * rebound.
 */
package app.drarevio;

import alpha.sticker.maker.BaseActivity;
import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.R;
import alpha.sticker.model.Sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.BitmapCache;
import alpha.draw.store.WebPUtils;

public class DrareVioStickerAdapter extends RecyclerView.Adapter implements StickerTouchCallback.ItemTouchAdapter {
  /**
   * The caller's list is kept, not copied; entries may have a null sticker, and most reads and
   * swaps lock on the list itself.
   */
  private final List<StickerItem> stickers;
  /**
   * Selects the placeholder drawable, enables the slot click listener, and shows the dimmed "add
   * sticker" text on slots without an image.
   */
  private boolean addMode;

  /**
   * Static, so every constructor call replaces these drawables for all adapter instances,
   * including ones already showing.
   */
  private static Drawable defaultDrawable;
  private static Drawable addDrawable;
  private DrareVioActivity activity;

  public DrareVioStickerAdapter(List<StickerItem> stickers, DrareVioActivity activity, boolean addMode) {
    this.stickers = stickers;
    addDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.add_button, null);
    this.addMode = addMode;
    if (this.addMode) {
      defaultDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.add_button_def, null);
    } else {
      defaultDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.def_sticker, null);
    }
    this.activity = activity;
  }

  @Override
  public void updateStickerOrder(int sourcePos, int targetPos) {
    // place the moved sticker's weight between the weights of its nearest neighbours
    float minWeight = 0;
    List<StickerItem> subList;

    synchronized (stickers) {
      StickerItem movedItem = stickers.get(targetPos);
      // Walks backwards so the nearest earlier slot wins, skipping placeholder entries whose
      // sticker is null.
      if (targetPos > 0) {
        subList = stickers.subList(0, targetPos);
        for (ListIterator<StickerItem> li = subList.listIterator(subList.size()); li.hasPrevious();) {
          Sticker s = li.previous().sticker;
          if (s != null) {
            minWeight = s.weight;
            break;
          }
        }
      }
      float maxWeight = 0;

      if (targetPos < stickers.size() - 1) {
        subList = stickers.subList(targetPos + 1, stickers.size());
        for (StickerItem s1 : subList) {
          if (s1.sticker != null) {
            maxWeight = s1.sticker.weight;
            break;
          }
        }
      }
      // A zero here means no later sticker was found, or its weight is 0. The new weight is then
      // minWeight + 1, so a last neighbour of 5 gives 6.
      if (maxWeight == 0)
        maxWeight = minWeight + 2;
      final float weight = (minWeight + maxWeight) / 2;
      movedItem.sticker.weight = weight;
      // Saving runs on an async task while sorting happens at once under the lock, so the two are
      // not ordered against each other.
      BaseActivity.ActivityAsyncTask.factory.create(this.activity, false).execute(() -> saveSticker(movedItem));
      movedItem.pack.sortStickers();
    }
  }

  /**
   * Runs on the async task; the activity is told only after addSticker returns.
   */
  private void saveSticker(StickerItem item) {
    AppExecutors.getInstance().addSticker(activity, item.pack, null, item.sticker);
    activity.onStickerSaved();
  }

  @Override
  public int getItemCount() {
    return this.stickers.size();
  }

  @Override
  public boolean hasImageUri(int pos) {
    StickerItem stickerItem = null;
    synchronized (stickers) {
      stickerItem = stickers.get(pos);
    }
    return stickerItem != null && stickerItem.imageUri != null;
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    if (fromPosition < toPosition) {
      // move every item up until target to
      // swap the position of the item until we reach
      // target to
      synchronized (stickers) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(this.stickers, i, i + 1);
        }
      }
    } else {
      // move item at pos. toPosition to fromPos
      // going downward until we reach fromPosition
      synchronized (stickers) {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(this.stickers, i, i - 1);
        }
      }
    }
    notifyItemMoved(fromPosition, toPosition);
    return true;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
    bindStickerView((StickerViewHolder) holder, pos);
  }

  public void bindStickerView(StickerViewHolder holder, int pos) {
    StickerItem item;
    synchronized (stickers) {
      item = stickers.get(pos);
    }
    View view = holder.rootView;
    // The tag is what CompressCompleteTask and AnimationFrameRunnable compare against to detect a
    // rebound holder.
    view.setTag(item);
    if (this.addMode) {
      holder.stickerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (item.listener != null) {
            // Reports the holder's position at click time rather than the pos captured at bind
            // time, which may be stale after moves.
            item.listener.onPositionClick(holder.getAbsoluteAdapterPosition());
          }
        }
      });
    } else {
      holder.stickerButton.setOnClickListener(null);
    }

    holder.warningIcon.setVisibility(item.showWarning ? View.VISIBLE : View.GONE);

    // setting the play button as well
    if (item.sticker != null && item.sticker.animated && !AppExecutors.isDefaultSticker(item.sticker.imageFileName)
        && !item.sticker.flagged) {
      if (item.animating) {
        holder.playButton.setVisibility(View.GONE);
        holder.stopButton.setVisibility(View.VISIBLE);
        holder.playBackground.setVisibility(View.GONE);
      } else {
        holder.playButton.setVisibility(View.VISIBLE);
        holder.stopButton.setVisibility(View.GONE);
        holder.playBackground.setVisibility(View.VISIBLE);
      }
      holder.stopButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only clears the flag; the running loop sees it at its next scheduleAnimation call and
          // finishes through onDone.
          item.animating = false;
        }
      });
      holder.playButton.setOnClickListener(new PlayClickListener(this, item, holder));
    } else {
      holder.playButton.setVisibility(View.GONE);
      holder.playBackground.setVisibility(View.GONE);
      holder.stopButton.setVisibility(View.GONE);
    }

    Context c = view.getContext();
    BitmapCache cache = BitmapCache.getInstance(c);
    // The cached bitmap is looked up by imageUri; a miss gives null and updateButton falls back to
    // a placeholder.
    Bitmap bmp = cache.get(item.imageUri);

    DrareVioStickerAdapter.updateButton(bmp, holder.stickerButton, holder.getAbsoluteAdapterPosition(), this.addMode);
  }

  @NonNull
  @Override
  public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View stickerView = inflater.inflate(R.layout.edit_pack_sticker, parent, false);
    return new StickerViewHolder(stickerView);
  }

  public static class StickerViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    Button stickerButton;
    ImageView warningIcon;
    ImageView playButton;
    ImageView stopButton;

    View playBackground;

    public StickerViewHolder(View itemView) {
      super(itemView);
      this.rootView = itemView;
      stickerButton = itemView.findViewById(R.id.sticker);
      playButton = itemView.findViewById(R.id.iv_play);
      stopButton = itemView.findViewById(R.id.iv_stop);
      playBackground = itemView.findViewById(R.id.v_play_bg);
      warningIcon = itemView.findViewById(R.id.iv_warning);
    }
  }

  /**
   * Holds the adapter, item and holder so the background load and the later frame callbacks can
   * reach them.
   */
  static class PlayClickListener implements View.OnClickListener {
    final DrareVioStickerAdapter adapter;
    final StickerItem item;
    final StickerViewHolder holder;

    PlayClickListener(DrareVioStickerAdapter adapter, StickerItem item, StickerViewHolder holder) {
      this.adapter = adapter;
      this.item = item;
      this.holder = holder;
    }

    @Override
    public void onClick(View v) {
      // The flag must be set before scheduling, because scheduleAnimation runs onDone at once when
      // animating is false.
      item.animating = true;
      holder.playButton.setVisibility(View.GONE);
      holder.playBackground.setVisibility(View.GONE);
      holder.stopButton.setVisibility(View.VISIBLE);

      BaseActivity.ActivityAsyncTask.factory.create(adapter.getActivity(), false)
          .execute(() -> compressSticker(item, v, holder));

    }

    /**
     * Runs on the async task. The previous animation is disposed before the new one replaces it on
     * the item.
     */
    private void compressSticker(StickerItem item, View v, StickerViewHolder holder) {
      WebPImage image = AppExecutors.getInstance().loadAnimatedSticker(v.getContext(), item.pack.identifier,
          item.sticker.imageFileName, false);
      if (item.animatedImage != null) {
        item.animatedImage.dispose();
      }
      item.animatedImage = image;

      Log.d("DrareVioStickerAdapter", String.format("Compressed Animated Sticker: %s, size: %s (%dB)",
          item.sticker.imageFileName, Formatter.formatFileSize(adapter.getActivity(), image.getSizeInBytes()), image.getSizeInBytes()));
      final float duration = 10000.0F;
      // The number of play rounds is round(10000 / image.getDuration()), at least 1. A duration of 3000 gives 3
      // rounds, and any duration above 20000 still gives 1.
      final AtomicInteger playCount = new AtomicInteger(Math.max(Math.round(duration / image.getDuration()), 1));
      final AtomicInteger frameIndex = new AtomicInteger(0);
      final int size = v.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_edit);
      // The bitmap is reused across plays and only recreated when it is missing or recycled, as a
      // square of the sticker_edit size.
      if (item.bitmap == null || item.bitmap.isRecycled()) {
        item.bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      }
      startAnimationFrames(adapter, adapter.getActivity(), holder, item, playCount, frameIndex, new CompressCompleteTask(this, item, holder, image));
    }

    /**
     * Passed as onDone and run on the UI thread when playback ends. It clears the flag, and
     * restores the first frame and the play button only if the holder is still bound to this item.
     */
    static class CompressCompleteTask implements Runnable {
      final PlayClickListener playClickListener;
      final StickerItem item;
      final StickerViewHolder holder;
      final WebPImage image;

      CompressCompleteTask(PlayClickListener playClickListener, StickerItem item, StickerViewHolder holder, WebPImage image) {
        this.playClickListener = playClickListener;
        this.item = item;
        this.holder = holder;
        this.image = image;
      }

      @Override
      public void run() {
        item.animating = false;
        StickerItem boundItem = (StickerItem) holder.itemView.getTag();
        if (boundItem != null && boundItem.equals(item)) {
          WebPUtils.drawFirstFrame(image, item.bitmap);
          setButtonImage(item.bitmap, holder.stickerButton, holder.getAbsoluteAdapterPosition(), isAddMode(playClickListener.adapter));
          holder.playButton.setVisibility(View.VISIBLE);
          holder.playBackground.setVisibility(View.VISIBLE);
          holder.stopButton.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * A null bitmap shows defaultDrawable for positions 0 to 2 and addDrawable otherwise. In add
   * mode that placeholder is set to alpha 150 and labelled; for example, position 5 in add mode
   * shows a dimmed add_button with the add_sticker text.
   */
  private static void updateButton(Bitmap bmp, Button button, int pos, boolean addMode) {
    if (bmp != null) {
      button.setBackground(new BitmapDrawable(button.getResources(), bmp));
      button.setText("");
      button.getBackground().setAlpha(255);
    } else {
      button.setBackground(pos < 3 ? defaultDrawable : addDrawable);
      if (addMode) {
        button.getBackground().setAlpha(150);
        button.setText(R.string.add_sticker);
      } else {
        button.setText("");
        button.getBackground().setAlpha(255);
      }
    }
  }

  private DrareVioActivity getActivity() {
    return activity;
  }

  private static boolean isAddMode(DrareVioStickerAdapter adapter) {
    return adapter.addMode;
  }

  private static void setButtonImage(Bitmap image, Button button, int pos, boolean addMode) {
    DrareVioStickerAdapter.updateButton(image, button, pos, addMode);
  }

  // Continue the animation cycle, or finish it once playback was stopped
  private static void startAnimationFrames(final DrareVioStickerAdapter adapter, final Context context,
                                           final StickerViewHolder holder, final StickerItem item,
                                           final AtomicInteger playCount, final AtomicInteger frameIndex,
                                           final Runnable onDone) {
    adapter.scheduleAnimation(context, holder, item, playCount, frameIndex, onDone);
  }

  /**
   * One step of playback, run on the UI thread. It draws the next frame, finishes a round, or ends
   * playback.
   */
  static class AnimationFrameRunnable implements Runnable {
    final DrareVioStickerAdapter adapter;
    final AtomicInteger playCount;
    final AtomicInteger frameIndex;
    final StickerItem item;
    final StickerViewHolder holder;
    final Context context;
    final Runnable onDone;

    AnimationFrameRunnable(DrareVioStickerAdapter adapter, AtomicInteger playCount, AtomicInteger frameIndex,
                           StickerItem item, StickerViewHolder holder,
                           Context context, Runnable onDone) {
      this.adapter = adapter;
      this.playCount = playCount;
      this.frameIndex = frameIndex;
      this.item = item;
      this.holder = holder;
      this.context = context;
      this.onDone = onDone;
    }

    @Override
    public void run() {
      if (playCount.get() > 0) {
        // The index advances before the frame is drawn, so the next step reads the following
        // frame.
        int index = frameIndex.getAndAdd(1);

        // frames left in the current play round
        if (index < item.animatedImage.getFrameCount()) {
          long frameTime = SystemClock.elapsedRealtime();
          WebPFrame frame = item.animatedImage.getFrame(index);

          // With no imageUri nothing is drawn, and playback finishes through onDone.
          if (item.imageUri != null) {
            StickerItem boundItem = (StickerItem) holder.itemView.getTag();
            // If the holder now shows another item, the flag is cleared and no further frame is
            // posted; onDone is not called on this path.
            if (boundItem != null && boundItem.equals(item)) {
              // render the frame into the reused bitmap
              frame.renderFrame(item.bitmap.getWidth(), item.bitmap.getHeight(), item.bitmap);
              holder.stickerButton.setBackground(new BitmapDrawable(context.getResources(), item.bitmap));

              // The wait is getDurationMs() minus the time already spent rendering, and never below 0. A getDurationMs()
              // of 100 with 30 ms spent waits 70 ms.
              holder.stickerButton.postDelayed(new FrameDisplayRunnable(this),
                  Math.max(0L, frame.getDurationMs() - SystemClock.elapsedRealtime() + frameTime));
            } else {
              item.animating = false;
            }
          } else {
            onDone.run();
          }
          // Each frame is released once drawn; its pixels remain in item.bitmap.
          frame.dispose();
        } else {
          // one play round finished
          playCount.getAndDecrement();

          // set the index back to zero
          int reset = item.animatedImage.getFrameCount();
          frameIndex.set(reset);
          frameIndex.set(0);

          // keep playing until no more play count
          startAnimationFrames(adapter, context, holder, item, playCount, frameIndex, onDone);
        }
      } else {
        // All rounds are played, so onDone restores the idle state.
        onDone.run();
      }
    }

    /**
     * Posted with the frame's delay on the button, then re-enters scheduleAnimation, so
     * item.animating is checked again before every frame.
     */
    static class FrameDisplayRunnable implements Runnable {
      final AnimationFrameRunnable parent;

      FrameDisplayRunnable(AnimationFrameRunnable parent) {
        this.parent = parent;
      }

      @Override
      public void run() {
        DrareVioStickerAdapter.startAnimationFrames(parent.adapter, parent.context, parent.holder, parent.item, parent.playCount, parent.frameIndex, parent.onDone);
      }
    }
  }

  /**
   * Each frame goes through a background task that posts back to the UI thread. When animating is
   * false, onDone runs on the UI thread instead.
   */
  private void scheduleAnimation(Context context, StickerViewHolder holder, StickerItem item, AtomicInteger playCount, AtomicInteger frameIndex, Runnable onDone) {
    if (item.animating) {
      BaseActivity.ActivityAsyncTask.factory.create(getActivity(), false)
          .execute(() -> postAnimationFrame(playCount, frameIndex, item, holder, context, onDone));
    } else {
      activity.runOnUiThread(onDone);
    }
  }

  private void postAnimationFrame(AtomicInteger playCount, AtomicInteger frameIndex, StickerItem item, StickerViewHolder holder, Context context, Runnable onDone) {
    activity.runOnUiThread(new AnimationFrameRunnable(this, playCount, frameIndex, item, holder, context, onDone));
  }
}
