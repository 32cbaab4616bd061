package alpha.draw.store;

import app.ads.SuspendTask;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Builds animated stickers from video frames and stores them.
 */
public class AppExecutors {


  private final static Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");
  private final static Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");

  private static final AppExecutors INSTANCE = new AppExecutors();

  private static final Bitmap blankBitmap;


  private static Random rand = new Random();

  public static int quality = 80;
  public static int minQuality = 15;

  public static int batchSize = 20;

  /**
   * Converts the frames of a video into an animated WebP sticker.
   */
  public StickerPayload createVideoSticker(final Context context,
                                           String url,
                                           final ConversionParams p,
                                           final ProgressListener listener)
          throws StickerException {


    ArrayList<StickerPayload.Chunk> chunks = new ArrayList<>();
    ArrayList<String> filePaths = new ArrayList<>();
    final AtomicBoolean running = new AtomicBoolean(true);
    final AtomicInteger status = new AtomicInteger(0);
    File webpOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
    File framesOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
    boolean success = false;
    ArrayList<File> ret = new ArrayList<>();

    try {
      webpOutFile.createNewFile();
      framesOutFile.createNewFile();
      // p.alpha sets how many frame files are prepared. Zero fails with Err 1.
      for (int i = 0; i < p.alpha; i++) {
        ret.add(new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin"));
      }

      if (!ret.isEmpty()) {
        if (listener != null) {
          RunnableTask.create().executeAll(() -> {
            int cf = 0;
            while (running.get() && status.get() == 0 && cf <= ret.size()) {
              for (File f : ret.subList(cf, ret.size())) {
                if (f != null && f.exists() && f.length() > 0) {
                  cf++;
                } else {
                  break;
                }
              }
              // ret is non-empty here, so the division is safe. For example, 7 of 20 files done
              // reports 35.
              listener.onProgress(0, Math.min(cf * 100 / ret.size(), 99));
              try {
                Thread.sleep(200);
              } catch (InterruptedException e) {
                // Disregard
                e.printStackTrace();
              }
            }

            listener.onProgress(0, 100);
          });
        }

        Log.d("StickerPackFactory", "Converting Video to files (scaled and cropped for source)");
        if (extractVideoFrames(url, p, 100, ret)) {
          Log.d("StickerPackFactory", "Get frames and scale (for webP)");
          ArrayList<Integer> durations = new ArrayList<>();
          Bitmap lb = null;
          int dequeue = 0;
          ArrayList<File> removeable = new ArrayList<>();
          for (int i = 0, l = ret.size(); i < l; i++) {
            File ff = ret.get(i);

            Bitmap b = null;
            // Frame 0 is always decoded, even when its file is missing, so the sequence has a base
            // frame for later repeats to extend. After that, a missing file is handled like a
            // repeated frame.
            if (ff.exists() || i == 0) {
              try {
                b = BitmapTools.decodeFile(ff);
              } catch (BitmapTools.BitmapException e) {
                e.printStackTrace();
                throw new StickerException("Error getting frames from Video: Can't decode frames");
              }
            }
            // lb is null for the first frame. Each later frame is kept only if it differs from the
            // last kept bitmap.
            if (b != null && !b.sameAs(lb)) {
              String newUri = BitmapCache.getInstance(context).putNew(b);
              filePaths.add(newUri);
              durations.add(p.canvasHeight);
              // The offset is the frame's index among kept frames. For example, with source frames
              // 0, 1 (a repeat) and 2, the kept offsets are 0 and 1.
              chunks.add(new StickerPayload.Chunk(newUri, p.canvasHeight, i - dequeue));
              lb = b;
            } else {
              // missing or repeated frame: the previous frame is shown longer
              dequeue++;
              // If no frame has been kept yet, there is nothing to extend, and the frame is simply
              // dropped.
              int l2 = durations.size() - 1;
              if (l2 >= 0) {
                if (l2 < durations.size()
                        && l2 < chunks.size()) {

                  // A repeat adds one more p.canvasHeight to the last kept frame. With 100 and two
                  // repeats, that frame lasts 300.
                  int duration = p.canvasHeight + durations.get(l2);
                  durations.set(l2, duration);
                  chunks.get(l2).length += p.canvasHeight;
                  if (b != null && !b.isRecycled()) {
                    b.recycle();
                  }
                }
              }
              removeable.add(ff);
            }
            // The stage-2 monitor counts files with nonzero length, so each frame file is emptied
            // after decoding and starts that count from zero.
            if (listener != null) {
              FileOutputStream fos = new FileOutputStream(ff);
              fos.write("".getBytes());
              fos.close();
            }
          }
          if (!removeable.isEmpty()) {
            // Removing the dropped files keeps ret index-aligned with filePaths and durations,
            // which reduceFrames and the assembly below rely on.
            ret.removeAll(removeable);
            for (File ff : removeable) {
              if (ff.exists()) {
                ff.delete();
              }
            }
          }

          ArrayList<String> newFilePaths = filePaths;
          ArrayList<File> newFrames = ret;
          if (filePaths.size() > ConversionLimits.maxFrames) {
            newFilePaths = new ArrayList<>();
            newFrames = new ArrayList<>();
            reduceFrames(filePaths, ret, newFilePaths, newFrames, durations, ConversionLimits.maxFrames);
          }

          // Any status other than 0 ends the stage-0 monitor, which then reports 100.
          status.set(2);
          if (!newFrames.isEmpty()) {
            if (listener != null) {
              ArrayList<File> rret = new ArrayList<>(newFrames);
              RunnableTask.create().executeAll(() -> {
                int cf = 0;
                int lastProgress = 0;
                while (running.get() && status.get() == 2 && cf <= rret.size()) {
                  for (File f : rret.subList(cf, rret.size())) {
                    if (f != null && f.exists() && f.length() > 0) {
                      cf++;
                    } else {
                      break;
                    }
                  }
                  int progress = Math.min(cf * 100 / rret.size(), 99);
                  if (progress > lastProgress) {
                    listener.onProgress(2, progress);
                    lastProgress = progress;
                  }
                  try {
                    Thread.sleep(200);
                  } catch (InterruptedException e) {
                    // Disregard
                    e.printStackTrace();
                  }
                }
                listener.onProgress(2, 100);
              });
            }
            try {
              // estimate the encoded size from three sample frames
              List<String> samples = ListUtils.listOf(
                      newFilePaths.get((int) (newFilePaths.size() * 0.2)),
                      newFilePaths.get((int) (newFilePaths.size() * 0.5)),
                      newFilePaths.get((int) (newFilePaths.size() * 0.8)));
              long sampleBytes = 0L;
              for (String sample : samples) {
                Bitmap sampleBitmap = BitmapCache.getInstance(context).get2(sample);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapTools.compress(sampleBitmap, quality, stream);
                stream.flush();
                stream.close();
                sampleBytes += stream.size();
              }
              // Average sample size times frame count. For example, 30000 sample bytes over 3
              // samples with 40 frames gives 400000.
              long estimatedSize = sampleBytes / samples.size() * newFilePaths.size();
              // This keeps a 5 KB margin below the limit. maxSizeKb 500 gives 495 * 1024 = 506880
              // bytes.
              int sizeLimit = ConversionLimits.maxSizeKb - 5;
              long minFileSize = sizeLimit * 1024L;
              float scale = (float) estimatedSize / minFileSize;

              int mq;
              int mmq;
              // Qualities are only lowered when the estimate exceeds the limit. With quality 80,
              // minQuality 15 and scale 2: mq = 40 * 0.5 + 30 = 50 (never below 40), and mmq = 16
              // * 0.5 - 1 = 7 (never below 1).
              if (scale > 1.0F) {
                mq = Math.max((int) ((quality - 40) * (1.0F / scale) + 30.0F), 40);
                mmq = Math.max((int) ((minQuality + 1) * (1.0F / scale) - 1.0F), 1);
              } else {
                mq = quality;
                mmq = minQuality;
              }

              encodeWithinSizeLimit(context, newFilePaths, newFrames, durations, mq, mmq, minFileSize, p.paddingX, p.paddingY);
              status.set(3);
              if (listener != null) {
                RunnableTask.create().executeAll(new Runnable() {
                  @Override
                  public void run() {
                    while (running.get() && status.get() == 3) {
                      // Stage-3 progress is the output file's current length against the byte
                      // limit, held at 99 until assembly finishes.
                      listener.onProgress(3, (int) Math.min(webpOutFile.length() * 100L / minFileSize, 99L));
                      try {
                        Thread.sleep(200);
                      } catch (InterruptedException e) {
                        // Disregard
                        e.printStackTrace();
                      }
                    }
                    listener.onProgress(3, 100);
                  }
                });
              }

              ArrayList<String> nFileStrings = new ArrayList<>();

              for (File f : newFrames) {
                nFileStrings.add(f.getAbsolutePath());
              }
              // cut the animation where the total duration exceeds the limit
              int currentDuration = 0;
              int l;
              // Example with maxDuration 1000 and durations 400, 400, 400: at the third frame the
              // total is 1200, the room left is 200, so l becomes 3.
              for (l = 0; l < durations.size(); l++) {
                int duration = Math.max(durations.get(l), 10);
                currentDuration += duration;
                if (currentDuration > ConversionLimits.maxDuration) {
                  if (ConversionLimits.maxDuration - (currentDuration - duration) >= 10) {
                    l++;
                  } else if (l <= 0) {
                    l = 1;
                  }
                  break;
                }
              }
              // This assumes durations and newFrames have the same length and order.
              int[] timestamps = new int[l];
              String[] framePaths = new String[l];
              currentDuration = 0;
              for (l = 0; l < timestamps.length; l++) {
                framePaths[l] = nFileStrings.get(l);
                timestamps[l] = Math.max(durations.get(l), 10);
                // Only the last kept frame can be trimmed. In the example above, it gets 200. A
                // lone first frame longer than the limit gets exactly maxDuration.
                if (currentDuration + timestamps[l] > ConversionLimits.maxDuration) {
                  timestamps[l] = ConversionLimits.maxDuration - currentDuration;
                }
                currentDuration += timestamps[l];
              }

              Log.d("StickerPackFactory", "assembling...");
              // A return value of 1 means the file was written; anything else fails the
              // conversion.
              if (WebPMux.assembleWebP(framePaths, timestamps, p.frameCount, webpOutFile.getAbsolutePath()) == 1) {
                // The file is read fully into memory before the outer finally deletes it.
                byte[] data = new byte[(int) webpOutFile.length()];
                FileInputStream fis = new FileInputStream(webpOutFile);
                BufferedInputStream bif = new BufferedInputStream(fis);
                bif.read(data, 0, data.length);
                bif.close();
                // Any status other than 3 ends the stage-3 monitor.
                status.set(5);
                success = true;
                return new StickerPayload(p.frameCount, chunks, data);
              } else {
                throw new StickerException("Error encoding frames");
              }
            } finally {
              // Frame files are deleted on a background task, so they may still exist briefly
              // after this method returns or throws.
              RunnableTask.create().executeAll(new Runnable() {
                @Override
                public void run() {
                  for (File f : ret) {
                    if (f.exists()) {
                      f.delete();
                    }
                  }
                }
              });
            }

          } else {
            throw new StickerException("Error converting Video to Sticker: no frames [Err 2]");
          }

        } else {
          throw new StickerException("Error converting Video to Sticker");
        }
      } else {
        throw new StickerException("Error converting Video to Sticker: no frames [Err 1]");
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw new StickerException("Error converting Video to Sticker");
    } catch (AppExecutors.CompressException e) {
      e.printStackTrace();
      throw new StickerException("Error converting Video to Sticker: " + e.getMessage());
    } finally {
      // Stops every monitor still polling, including on failure, when status never advanced.
      running.set(false);
      if (webpOutFile.exists()) {
        webpOutFile.delete();
      }
      if (framesOutFile.exists()) {
        framesOutFile.delete();
      }

      // On success, the cached bitmaps stay, because addStickers loads them by chunk label.
      if (!success) {
        for (String s : filePaths) {
          BitmapCache.getInstance(context).remove2(s);
        }
      }
    }
  }

  /**
   * Stores the frames and the encoded file of a sticker in the database.
   */
  public void addStickers(
          final Context context,
          final String packId,
          final String identifier,
          final StickerPayload sticker,
          final ProgressListener listener) {
    // Replaces a sticker's stored frames and file in one transaction. markTransactionSuccessful is
    // reached only when every insert returns normally.
    StickerDatabase stickerDb = new StickerDatabase(context);
    stickerDb.openWritableDatabase();
    AtomicInteger c = new AtomicInteger(0);
    final AtomicBoolean running = new AtomicBoolean(true);
    if (listener != null) {
      RunnableTask.create().executeAll(new Runnable() {
        @Override
        public void run() {
          while (running.get()) {
            // Progress is frames stored out of sticker.items, held at 99 until the finally block
            // stops the loop.
            listener.onProgress(4, Math.min(c.get() * 100 / sticker.items.size(), 99));
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
              // Disregard
              e.printStackTrace();
            }
          }
          listener.onProgress(4, 100);
        }
      });
    }
    long chunkSize = 80 * 1024;
    int thumbSize = 512;

    stickerDb.beginTransaction();
    try {

      // Old frames are deleted inside the same transaction as the new inserts.
      stickerDb.deleteFramesByFile(packId, identifier);
      stickerDb.updateStickerAnimated(packId, identifier, true);
      stickerDb.updateStickerFakeAnimated(packId, identifier, false);
      long timestamp;
      for (StickerPayload.Chunk chunk : sticker.items) {
        Bitmap b = BitmapCache.getInstance(context).get2(chunk.label);
        timestamp = stickerDb.insertFrameBitmap(b, packId, identifier, chunk.length, chunk.offset, chunkSize, thumbSize);
        // Each chunk keeps the value returned for its stored frame.
        chunk.timestamp = timestamp;
        c.incrementAndGet();
      }

      if (sticker.data != null) {
        long size = ConversionLimits.maxSizeKb * 1024L;
        stickerDb.saveStickerFile(sticker, packId, identifier, size, thumbSize);
      }

      stickerDb.markTransactionSuccessful();
    } finally {
      stickerDb.endTransaction();
      // Set after endTransaction, so 100 is reported only once the database work has ended.
      running.set(false);
    }

  }

  public class CompressException extends Exception {
    public CompressException(String message) {
      super(message);
    }
  }

  public static class StickerException extends Exception {
    public StickerException(String message) {
      super(message);
    }
  }

  public static class ConversionParams {
    public int cropX;
    public int cropY;
    public int cropWidth;
    public int cropHeight;
    public int loopCount;
    public int heightDivisor;
    public int paddingX;
    public int paddingY;
    public int maxWidth;
    public int endFrame;
    public long minBytes;
    public long maxBytes;
    public int canvasWidth;
    public int canvasHeight;
    public int alpha;
    public int frameCount;

    public ConversionParams(int cropX,
                            int cropY,
                            int cropWidth,
                            int cropHeight,
                            int loopCount,
                            int heightDivisor,
                            int paddingX,
                            int paddingY,
                            int maxWidth,
                            int endFrame,
                            long minBytes,
                            long maxBytes,
                            int canvasWidth,
                            int canvasHeight,
                            int alpha,
                            int frameCount) {
      this(cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, maxWidth, endFrame);
      this.minBytes = minBytes;
      this.maxBytes = maxBytes;
      this.canvasWidth = canvasWidth;
      this.canvasHeight = canvasHeight;
      this.alpha = alpha;
      this.frameCount = frameCount;
    }

    public ConversionParams(int cropX,
                            int cropY,
                            int cropWidth,
                            int cropHeight,
                            int loopCount,
                            int heightDivisor,
                            int paddingX,
                            int paddingY,
                            int maxWidth,
                            int endFrame) {
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = cropWidth;
      this.cropHeight = cropHeight;
      this.loopCount = loopCount;
      this.heightDivisor = heightDivisor;
      this.paddingX = paddingX;
      this.paddingY = paddingY;
      this.maxWidth = maxWidth;
      this.endFrame = endFrame;
    }

  }

  /**
   * column is the stage: 0 frame extraction, 2 frame encoding, 3 assembly, 4 storing. perc stays
   * at 99 or below until a stage's monitor stops, and then 100 is sent once.
   */
  public interface ProgressListener {
    void onProgress(int column, int perc);
  }

  /**
   * Each create() gives a new task. All runnables passed to one executeAll call run one after
   * another, in order, inside runAll.
   */
  public static class RunnableTask extends SuspendTask<Runnable, Void, Void, Boolean> {

    private RunnableTask() {
    }

    public static RunnableTask create() {
      return new RunnableTask();
    }

    @Override
    protected void onResult(Boolean result) {

    }

    @Override
    protected Boolean runAll(Runnable... params) {
      for (Runnable task : params) {
        task.run();
      }
      return true;
    }

    public RunnableTask executeAll(Runnable... get) {
      this.start2(get);
      return this;
    }
  }

}
