/*
 * Adds a timestamp, a count of skipped preceding buffers and a skip flag to Buffer, so a decoder
 * can mark and drop output. clear() resets them along with the base state so that a pooled buffer
 * can be reused, and subclasses decide in release() how the buffer goes back to its Owner.
 */
package app.codec;

import androidx.media3.decoder.Buffer;

public abstract class OutputBuffer extends Buffer {

  /**
   * The presentation timestamp for this buffer in microseconds.
   */
  public long timeUs;

  /**
   * The number of output buffers that were skipped immediately before this one.
   */
  public int skippedOutputBufferCount;

  /**
   * Whether the buffer should be skipped because its timestamp is before the output start time.
   */
  public boolean shouldBeSkipped;

  @Override
  public void clear() {
    // The base state is reset first, then the three fields added here.
    super.clear();
    timeUs = 0;
    skippedOutputBufferCount = 0;
    shouldBeSkipped = false;
  }

  /**
   * Releases the buffer for reuse.
   */
  public abstract void release();

  /**
   * Owner of an {@link OutputBuffer}.
   */
  public interface Owner {

    /**
     *  Releases an {@link OutputBuffer} for reuse.
     *
     * @param outputBuffer The output buffer being released.
     */
    void releaseOutputBuffer(OutputBuffer outputBuffer);
  }

}
