package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;
import java.util.ArrayList;
import java.util.List;

public class AppExecutors {

  /**
   * Functional interface used for progress feedback.
   */
  public interface ProgressListener {
    void onProgress(int currentProgress, int maxProgress);
  }

  public void addSticker(Context context, StickerPack stickerPack, Sticker sticker,
      String listName, byte[] bitmapData) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      // The size limit is multiplied as a long, so a large kilobyte value cannot overflow int.
      // Marking success is reached only if both saves return without throwing; endTransaction runs
      // either way.
      stickerDatabase.saveStickerFileRenamed(listName, new StickerPayload(0, null, bitmapData),
          stickerPack.identifier,
          sticker.imageFileName, ConversionLimits.maxStickerSizeKb * 1024L, 512);
      stickerDatabase.saveStickerRecord(listName, sticker, stickerPack.identifier);
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  public void addDefaultStickers(Context context, StickerPack stickerPack, String listName) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.deleteStickerFile(stickerPack.identifier, listName);

    // Adds default stickers while the pack holds fewer than three; names already present are skipped
    int count = stickerPack.getStickers().size();
    List<Uri> uriCacheClean=new ArrayList<>();
    if (count < 3) {
      List<String> emojis = new ArrayList<>();
      int skipped = 0;
      // Each name already in the pack raises the target by one, so the pack ends with three
      // stickers beyond the skipped ones; e.g. one sticker "def_sticker2.webp": skipped becomes 1,
      // then def_sticker3 and def_sticker4 are added and count stops at 4.
      while (count < skipped + 3) {
        String sfn;
        switch (count) {
          case 0:
            sfn = "def_sticker1.webp";
            break;
          case 1:
            sfn = "def_sticker2.webp";
            break;
          case 2:
            sfn = "def_sticker3.webp";
            break;
          case 3:
            sfn = "def_sticker4.webp";
            break;
          default:
            sfn = String.format("def_sticker_%s.webp", StringHelper.randomAlphanumeric(10));
        }
        boolean all = true;
        for (Sticker item : stickerPack.getStickers()) {
          if (item.imageFileName.equals(sfn)) {
            skipped++;
            all = false;
            break;
          }
        }
        if (all) {
          float sortKey = stickerSortKey(sfn);
          // Every sticker added here shares this same empty emoji list.
          Sticker sticker = new Sticker(sfn, emojis, false, sortKey);

          stickerPack.getStickers().add(sticker);
          stickerDatabase.addStickerFileBytes(
              ResourceHelper.readRawResourceBytes(context.getResources(), ImageResources.defaultStickerResId),
              stickerPack.identifier, sfn, 100 * 1024L, 512);

          stickerDatabase.saveSticker(sticker, stickerPack.identifier);
          uriCacheClean.add(StickerPackLoader.buildStickerUri(stickerPack.identifier, sfn));
        }
        count++;
      }
    }

    // Only URIs of stickers added in this call are written, each flagged as a sticker and not an
    // icon.
    if(uriCacheClean.size()>0) {
      ContentValues cv = new ContentValues();
      cv.put("isIcon", false);
      cv.put("isSticker", true);
      for (Uri u : uriCacheClean) {
        context.getContentResolver().insert(u, cv);
      }
    }

    ShortcutHelper.publishShortcut(context, stickerPack);
  }


  public void updateSticker(Context context, StickerPack stickerPack, Sticker sticker,
                         byte[] bitmapData) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      stickerDatabase.saveStickerFile(new StickerPayload(0, null, bitmapData), stickerPack.identifier,
          sticker.imageFileName, ConversionLimits.maxStickerSizeKb * 1024L, 512);
      stickerDatabase.saveSticker(sticker, stickerPack.identifier);
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  public void addTags2(Context context, String identifier, String fileName, String[] keyword2) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      // Existing auto tags for the file are always cleared first, so a null or empty array leaves
      // the file with none.
      stickerDatabase.deleteAutoTagsByFile(identifier, fileName);
      if(keyword2!=null && keyword2.length>0){
        for(String k:keyword2){
          if(k==null||k.isEmpty()) continue;
          stickerDatabase.addAutoTag(identifier, fileName,k.toLowerCase());
        }
      }
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  public void addAnimatedStickers(Context context, String stickerPackIdentifier, String listName,
      int totalStickerAnimatedSize, WebPImage webPImage,
      ProgressListener progressListener) {

    List<FrameHolder> frameHolders = new ArrayList<>();
    // One bitmap is reused for every frame, so each render must be copied before caching or the
    // next frame would overwrite it.
    Bitmap frameBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    int _totalStickerTime = 0;
    for (int i = 0; i < webPImage.a(); i++) {
      WebPFrame frame = webPImage.getFrame((i));
      int _duration = frame.d();

      // Trim the last frame so the total duration stays within the limit
      if (frameHolders.size() > 1 && (_totalStickerTime + _duration) > totalStickerAnimatedSize) {
        _duration = totalStickerAnimatedSize - _totalStickerTime;
        if (_duration <= 10) {
          break;
        }
      }

      frame.renderFrame(frameBitmap.getWidth(), frameBitmap.getHeight(), frameBitmap);
      frame.dispose();

      FrameHolder frameHolder = new FrameHolder();
      frameHolder.duration = _duration;
      try {
        frameHolder.data = BitmapCache.getInstance(context, 0.2F).putNew(frameBitmap.copy(Bitmap.Config.ARGB_8888, false));
      } catch (OutOfMemoryError e) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException interruptedException) {
          interruptedException.printStackTrace();
        }
        frameHolder.data = BitmapCache.getInstance(context, 0.2F).putNew(frameBitmap.copy(Bitmap.Config.ARGB_8888, false));

      }
      frameHolders.add(frameHolder);
      _totalStickerTime += _duration;
    }
    // The first two frames are never trimmed, so any excess is taken from the first frame; e.g.
    // limit 1000 with frames 800 and 400 leaves the first at 600.
    if (_totalStickerTime > totalStickerAnimatedSize) {
      FrameHolder holder = frameHolders.get(0);
      holder.duration -= (_totalStickerTime - totalStickerAnimatedSize);
    }

    try {
      saveCompressedSticker(context, stickerPackIdentifier, listName, frameHolders,
          progressListener);
    } finally {

      if (!frameBitmap.isRecycled()) {
        frameBitmap.recycle();
      }
      for (FrameHolder data : frameHolders) {
        BitmapCache.getInstance(context).removeAndRecycle(data.data, true);
      }
    }
  }

  public void rebuildStickers(Context context, String stickerPackIdentifier, String listName,
                             int totalStickerAnimatedSize,
                             ProgressListener progressListener) {

    StickerPayload payload = getInstance().getPack(context, stickerPackIdentifier, listName);

    List<FrameHolder> frameHolders = new ArrayList<>();

    int _totalStickerTime = 0;
    for (StickerPayload.Chunk chunk : payload.items) {
      int _duration = chunk.offset;

      if (frameHolders.size() > 1 && (_totalStickerTime + _duration) > totalStickerAnimatedSize) {
        _duration = totalStickerAnimatedSize - _totalStickerTime;
        if (_duration <= 10) {
          break;
        }
        // Trimming writes back into the payload chunk, which is what the holder then reads.
        chunk.offset = _duration;
      }


      FrameHolder frameHolder = new FrameHolder();
      frameHolder.duration = chunk.offset;
      frameHolder.data = chunk.label;
      frameHolders.add(frameHolder);
      _totalStickerTime += chunk.offset;
    }

    try {
      saveCompressedSticker(context, stickerPackIdentifier, listName, frameHolders,
              progressListener);
    } finally {

     // Clears the cache entry of every chunk, including those dropped by the break.
     for(StickerPayload.Chunk holder:payload.items){
       BitmapCache.getInstance(context).remove2(holder.label);
     }
    }
  }

  public void rebuildStickersDefault(Context context, String stickerPackIdentifier, String listName,
                                    ProgressListener progressListener) {
    rebuildStickers(context, stickerPackIdentifier, listName, ConversionLimits.maxTotalDuration, progressListener);
  }

  public static class FrameHolder {
    public FrameHolder(int duration, String data) {
      this.data = data;
      this.duration = duration;
    }

    public FrameHolder() {
    }

    /**
     * Cache key returned by BitmapCache, not pixel data.
     */
    public String data;
    public int duration;
  }
}
