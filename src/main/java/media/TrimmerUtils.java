/*
 * Reads durations, frames, rotation and size from video files through
 * FFmpegMediaMetadataRetriever, and formats times for display. Each public reader creates its own
 * retriever, sets the data source, hands it to a private extract helper and releases it in a
 * finally block. Failures come back as null or 0; the one path that can throw is a non-numeric
 * duration in the getDuration fallback. Frame readers convert millisecond times to microseconds
 * and, for a nonzero angle, rotate the decoded bitmap with a Matrix and recycle the unrotated
 * copy. The multi-frame readers take a per-index option from OptionProvider and report each frame
 * to FrameCallback as it is decoded.
 */
package media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import wseemann.media.FFmpegMediaMetadataRetriever;

public abstract class TrimmerUtils {

  /**
   * Formats a millisecond time as [hh:]mm:ss.t and drops the hour field when it is zero, so
   * 3723456 ms gives "01:02:03.4" and 65432 ms gives "01:05.4".
   */
  public static String formatTime(long timeInMillis) {
    // Truncates to tenths of a second; the digit after the dot is tenths.
    long totalTenths = timeInMillis / 100;
    // Each smaller unit subtracts the larger units already counted, so 37234 tenths split into 1
    // hour, 2 minutes (62 - 60), 3 seconds (3723 - 3600 - 120) and 4 tenths.
    long hours = totalTenths / 36000;
    long minutes = (totalTenths / 600) - (hours * 60);
    long seconds = (totalTenths / 10) - (hours * 3600) - (minutes * 60);
    long tenths = totalTenths - (hours * 36000) - (minutes * 600)
            - (seconds * 10);
    String duration = "";
    if (hours != 0) {
      duration += hours < 10 ? "0" : "";
      duration += hours + ":";
    }
    // Minutes are padded to two digits even when there is no hours field.
    if (minutes < 10) {
      duration += "0";
    }
    duration += minutes + ":";
    if (seconds < 10) {
      duration += "0";
    }
    duration += seconds + "." + tenths;
    return duration;
  }

  /**
   * Asks MediaPlayer for the duration and, if that throws, reads the retriever's duration
   * metadata; returns 0 when neither yields a value.
   */
  public static long getDuration(Context context, String path) {
    // MediaPlayer.create returns null when the player cannot be built, and the
    // NullPointerException from getDuration below is caught, so that case also reaches the
    // fallback.
    MediaPlayer mp = MediaPlayer.create(context, Uri.parse(path));
    try {
      return mp.getDuration();
    } catch (Exception e) {
      e.printStackTrace();
      // Fall back to the metadata retriever if the player fails.
      FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
      try {
        retriever.setDataSource(path);
        // A null value falls through to return 0; a non-numeric value makes parseLong throw out of
        // the method after both finally blocks have released their resources.
        String time = retriever.extractMetadata("duration");
        if (time != null) {
          return Long.parseLong(time);
        }
      } finally {
        retriever.release();
      }
    } finally {
      // Runs on every path, so the player is released whether the direct read or the fallback
      // produced the result.
      if (mp != null) {
        mp.release();
      }
    }

    return 0;
  }

  /**
   * Decodes one frame at timeInMs, rotated by degrees; returns null when the file cannot be opened
   * or decoding fails.
   */
  public static Bitmap getFrameAtTime(String path, long timeInMs, int option, int degrees) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      return extractFrame(retriever, timeInMs, option, degrees);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      retriever.release();
    }
  }

  private static Bitmap extractFrame(FFmpegMediaMetadataRetriever retriever, long timeInMs, int option, int degrees) {
    // The retriever works in microseconds, so 1500 ms becomes 1500000.
    long timeInUs = timeInMs * 1000;
    Bitmap source = null;
    Bitmap bitmap = null;
    try {
      source = retriever.getFrameAtTime(timeInUs, option);
      if (degrees != 0 && source != null) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // The rotated result is a new bitmap, so the unrotated source is recycled straight away to
        // free its memory.
        bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
        source.recycle();
        return bitmap;
      }
      return source;
    } catch (Exception e) {
      e.printStackTrace();
      // Frees whatever bitmaps were allocated before the exception, so nothing half-built is left
      // holding memory.
      if (source != null && !source.isRecycled()) {
        source.recycle();
      }
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
    return null;
  }

  /**
   * Retrieve multiple frames at once.
   *
   * @param path           Video path
   * @param timesInMs      The frame times to retrieve, in milliseconds
   * @param optionProvider Supplies the retrieval option for each frame index
   * @param frameCallback  Notified after each frame is retrieved
   * @param degrees        The angle to rotate bitmap
   * @return Return an array of Bitmap, or null on failure
   */
  public static Bitmap[] getFramesAtTimes(String path, long[] timesInMs, OptionProvider optionProvider, FrameCallback frameCallback, int degrees) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      return extractFrames(retriever, timesInMs, optionProvider, frameCallback, degrees);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      retriever.release();
    }
  }

  /**
   * Fills one slot per requested time, in order. A frame that fails to decode leaves a null slot
   * and the loop goes on. If something outside the per-frame try throws, such as the callback,
   * every collected bitmap is recycled and null is returned.
   */
  private static Bitmap[] extractFrames(FFmpegMediaMetadataRetriever retriever, long[] timesInMs,
                                        OptionProvider optionProvider, FrameCallback frameCallback, int degrees) {
    Bitmap[] bitmaps = new Bitmap[timesInMs.length];
    try {
      for (int i = 0; i < timesInMs.length; i++) {
        long timeInUs = timesInMs[i] * 1000;
        Bitmap source = null;
        Bitmap bitmap = null;
        try {
          source = retriever.getFrameAtTime(timeInUs, optionProvider.optionFor(i));
          if (degrees != 0 && source != null) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
            source.recycle();
            // From here on, source is the rotated bitmap, so both the array slot and the callback
            // receive the rotated frame.
            source = bitmap;
          }
        } catch (Exception e) {
          Log.e("TrimmerUtils", e.getMessage());
          if (source != null && !source.isRecycled()) {
            source.recycle();
          }
          if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
          }
          source = null;
        }
        bitmaps[i] = source != null ? source : null;
        // The callback receives the new frame, the bitmap stored at the previous index (null at
        // index 0 or after a failed frame) and the index. Both stay in the array and are not
        // recycled here.
        frameCallback.onFrame(bitmaps[i], i > 0 ? bitmaps[i - 1] : null, i);
      }
      return bitmaps;
    } catch (Exception e) {
      Log.e("TrimmerUtils", e.getMessage());

      for (Bitmap source : bitmaps) {
        if (source != null && !source.isRecycled()) {
          source.recycle();
        }
      }
    }
    return null;
  }


  /**
   * Same as getFrameAtTime, but the retriever scales the frame; width and height are the size
   * wanted after rotation.
   */
  public static Bitmap getScaledFrameAtTime(String path, long timeInMs, int option, int width, int height, int degrees) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      return extractScaledFrame(retriever, timeInMs, option, width, height, degrees);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      retriever.release();
    }
  }

  private static Bitmap extractScaledFrame(FFmpegMediaMetadataRetriever retriever, long timeInMs, int option,
                                           int width, int height, int degrees) {

    // The decoder scales the unrotated frame, so the target is swapped for quarter turns: a
    // 100x200 request at 90 degrees decodes at 200x100, and rotating that gives 100x200.
    if (degrees == 90 || degrees == 270) {
      int tmp = width;
      width = height;
      height = tmp;
    }

    long timeInUs = timeInMs * 1000;
    Bitmap source = null;
    Bitmap bitmap = null;
    try {
      source = retriever.getScaledFrameAtTime(timeInUs, option, width, height);
      if (degrees != 0 && source != null) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
        source.recycle();
        source = null;
        return bitmap;
      }
      return source;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only after an exception, because every normal path returns inside the try; frees any
    // bitmap allocated before the failure.
    if (source != null && !source.isRecycled()) {
      source.recycle();
    }
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
    return null;
  }

  /**
   * Retrieve multiple scaled frames at once.
   *
   * @param path           Video path
   * @param timesInMs      The frame times to retrieve, in milliseconds
   * @param width          The width of scaled bitmap
   * @param height         The height of scaled bitmap
   * @param optionProvider Supplies the retrieval option for each frame index
   * @param frameCallback  Notified after each frame is retrieved
   * @param degrees        The angle to rotate bitmap
   * @return Return an array of Bitmap, or null on failure
   */
  public static Bitmap[] getScaledFramesAtTimes(String path, long[] timesInMs, final int width,
                                                final int height, OptionProvider optionProvider, FrameCallback frameCallback, int degrees) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      return extractScaledFrames(retriever, timesInMs, width, height, optionProvider, frameCallback, degrees);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      retriever.release();
    }
  }

  /**
   * Per-frame handling, null slots and cleanup follow extractFrames, but each frame is decoded at
   * the scaled size.
   */
  private static Bitmap[] extractScaledFrames(FFmpegMediaMetadataRetriever retriever,
                                              long[] timesInMs, int width, int height, OptionProvider optionProvider, FrameCallback frameCallback, int degrees) {
    Bitmap[] bitmaps = new Bitmap[timesInMs.length];

    // Swapped once for all frames, for the same reason as in extractScaledFrame.
    if (degrees == 90 || degrees == 270) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    try {
      for (int i = 0; i < timesInMs.length; i++) {
        long timeInUs = timesInMs[i] * 1000;
        Bitmap source = null;
        Bitmap bitmap = null;
        try {
          source = retriever.getScaledFrameAtTime(timeInUs, optionProvider.optionFor(i), width, height);
          if (degrees != 0 && source != null) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
            source.recycle();
            source = bitmap;
          }
        } catch (Exception e) {
          Log.e("TrimmerUtils", e.getMessage());
          if (source != null && !source.isRecycled()) {
            source.recycle();
          }
          if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
          }
          source = null;
        }
        bitmaps[i] = source != null ? source : null;
        frameCallback.onFrame(bitmaps[i], i > 0 ? bitmaps[i - 1] : null, i);
      }
      return bitmaps;
    } catch (Exception e) {
      Log.e("TrimmerUtils", e.getMessage());

      for (Bitmap src : bitmaps) {
        if (src != null && !src.isRecycled()) {
          src.recycle();
        }
      }
    }
    return null;
  }

  /**
   * Convert the duration mode to an integer value.
   * @param mode the duration mode
   * @return the mode's integer value
   */
  public static int modeToValue(DurationMode mode) {
    // The switch expression covers every constant, so adding a DurationMode without a case here
    // fails to compile. The numbers are fixed here rather than taken from declaration order, and a
    // null mode throws NullPointerException.
    return switch (mode) {
      case DEFAULT -> 0;
      case FIXED_DURATION -> 1;
      case MIN_DURATION -> 2;
      case MIN_MAX_DURATION -> 3;
    };
  }

  /**
   * Get video rotation.
   *
   * @param inputFile The video path
   * @return Return the angle, or 0 if it cannot be read.
   */
  public static int getRotation(String inputFile) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(inputFile);
      return extractRotation(retriever);
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    } finally {
      retriever.release();
    }
  }

  /**
   * Integer.parseInt throws NumberFormatException on a null or non-numeric string, so a video with
   * no rotate metadata reports 0.
   */
  private static int extractRotation(FFmpegMediaMetadataRetriever retriever) {
    try {
      return Integer.parseInt(retriever.extractMetadata("rotate"));
    } catch (NumberFormatException e) {
      //  No usable rotation metadata, return default value
      return 0;
    }
  }

  /**
   * Get video dimension in pixel
   *
   * @param inputFile The video path
   * @param degrees the angle to be rotated to display
   * @return Return the size
   */
  public static int[] getVideoSize(String inputFile, int degrees) {
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    try {
      retriever.setDataSource(inputFile);
      return extractVideoSize(retriever, degrees);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      retriever.release();
    }
  }

  /**
   * Returns {width, height} as displayed, so 1920x1080 metadata with degrees 90 gives {1080,
   * 1920}. Any failure other than unparsable metadata, including a missing frame in the fallback,
   * is logged and yields null.
   */
  private static int[] extractVideoSize(FFmpegMediaMetadataRetriever retriever, int degrees) {
    try {
      int width, height;
      try {
        String w = retriever.extractMetadata("video_width");
        String h = retriever.extractMetadata("video_height");
        width = Integer.parseInt(w);
        height = Integer.parseInt(h);
      } catch (NumberFormatException e) {
        //  Fall back to measuring a decoded frame
        Bitmap bitmap = retriever.getFrameAtTime();
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        bitmap.recycle();
      }
      //  Check if the video was rotated
      if (degrees == 90 || degrees == 270) {
        return new int[]{height, width};
      }
      return new int[]{width, height};
    } catch (Exception e) {
      Log.e("TrimmerUtils", e.getMessage());
    }
    return null;
  }

  /**
   * Gets each frame as soon as it is decoded: the new bitmap (null if it failed), the bitmap at
   * the previous index (null at index 0) and the index into the times array.
   */
  public interface FrameCallback {
    void onFrame(Bitmap bitmap, Bitmap previousBitmap, int trimmerPosition);
  }

  /**
   * Supplies the retriever's frame-selection option for the frame at a given index of the times
   * array.
   */
  public interface OptionProvider {
    int optionFor(int index);
  }
}
