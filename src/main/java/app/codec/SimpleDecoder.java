/*
 * Runs a decoder on its own thread with fixed pools of input and output buffers, all shared state
 * guarded by one lock. The caller dequeues an input buffer, fills it and queues it. The decode
 * thread takes queued inputs in order, pairs each with a free output buffer, calls the subclass's
 * decode outside the lock and puts the result on the output queue. The caller then dequeues
 * outputs and hands them back through onOutputBufferReleased, which may wake the thread. A decode
 * error stops the thread and is rethrown by the caller's next queue or dequeue call, and release
 * stops the thread and waits for it.
 */
package app.codec;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;

import androidx.core.util.Preconditions;
import androidx.media3.common.C;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;

public abstract class SimpleDecoder implements Decoder {

  /**
   * Guards both queues, both pool counts and every flag below; the decode thread waits on it when
   * it has no work.
   */
  private final Object lock;
  /**
   * Used as a stack: availableInputBufferCount is the number of entries in use, so a pop is
   * [--count] and a push is [count++].
   */
  private final DecoderInputBuffer[] availableInputBuffers;
  private final OutputBuffer[] availableOutputBuffers;
  private int availableInputBufferCount;
  private int availableOutputBufferCount;
  private final ArrayDeque<DecoderInputBuffer> queuedInputBuffers;
  private final ArrayDeque<OutputBuffer> queuedOutputBuffers;
  private final Thread decodeThread;

  private long outputStartTimeUs;
  @Nullable
  private DecoderInputBuffer currentInputBuffer;
  private boolean flushed;
  private boolean released;
  private int skippedOutputBufferCount;
  @Nullable
  private DecoderException decodeException;

  /**
   * createInputBuffer and createOutputBuffer are called from this constructor, before any subclass
   * field initialisers have run. The array lengths fix the pool sizes for the decoder's whole
   * life.
   */
  protected SimpleDecoder(DecoderInputBuffer[] inputBuffers, OutputBuffer[] outputBuffers) {
    lock = new Object();
    // Unset start time.
    outputStartTimeUs = C.TIME_UNSET;
    queuedInputBuffers = new ArrayDeque();
    queuedOutputBuffers = new ArrayDeque();
    availableInputBuffers = inputBuffers;
    availableInputBufferCount = inputBuffers.length;

    int i;
    for (i = 0; i < availableInputBufferCount; ++i) {
      availableInputBuffers[i] = createInputBuffer();
    }

    availableOutputBuffers = outputBuffers;
    availableOutputBufferCount = outputBuffers.length;

    for (i = 0; i < availableOutputBufferCount; ++i) {
      availableOutputBuffers[i] = createOutputBuffer();
    }

    decodeThread = new Thread("ExoPlayer:SimpleDecoder") {
      public void run() {
        SimpleDecoder.this.runDecodeLoop();
      }
    };
    // The thread starts only after both pools are filled, so it never sees an empty slot.
    decodeThread.start();
  }

  private boolean canDecodeNext() {
    // Decoding needs both a queued input and a free output buffer.
    return !queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0;
  }

  /**
   * Returns false, which ends the decode loop, when the decoder has been released or decode
   * reported an error; otherwise it returns true after one buffer is processed.
   */
  private boolean decodeBuffer() throws InterruptedException {
    DecoderInputBuffer inputBuffer;
    OutputBuffer outputBuffer;
    boolean resetDecoder;
    synchronized (lock) {
      // Waiting in a loop covers spurious wakeups and wakeups that leave nothing to do.
      while (!released && !canDecodeNext()) {
        lock.wait();
      }

      if (released) {
        return false;
      }
      inputBuffer = queuedInputBuffers.removeFirst();
      outputBuffer = availableOutputBuffers[--availableOutputBufferCount];
      // Reading and clearing flushed together means that only the first buffer decoded after a
      // flush is passed reset=true.
      resetDecoder = flushed;
      flushed = false;
    }

    // Decoding happens outside the lock so that buffers can be queued meanwhile.
    DecoderException exception = null;
    if (inputBuffer.isEndOfStream()) {
      // End-of-stream input is not given to decode; the output only carries that flag.
      outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
    } else {
      outputBuffer.timeUs = inputBuffer.timeUs;
      if (inputBuffer.hasSupplementalData()) {
        outputBuffer.addFlag(C.BUFFER_FLAG_HAS_SUPPLEMENTAL_DATA);
      }

      // Input before the start time is still decoded, but its output is marked to be dropped
      // below.
      if (!isAtStartTime(inputBuffer.timeUs)) {
        outputBuffer.shouldBeSkipped = true;
      }

      try {
        exception = this.decode(inputBuffer, outputBuffer, resetDecoder);
      } catch (RuntimeException e) {
        exception = this.createUnexpectedDecodeException(e);
      } catch (OutOfMemoryError e) {
        exception = this.createUnexpectedDecodeException(e);
      }

      // After an error the loop ends, and neither this input nor this output buffer goes back to
      // its pool.
      if (exception != null) {
        synchronized (this.lock) {
          this.decodeException = exception;
        }

        return false;
      }
    }

    synchronized (this.lock) {
      // A flush that came during decoding makes this output stale, so it is released without being
      // queued.
      if (this.flushed) {
        outputBuffer.release();
      } else if (outputBuffer.shouldBeSkipped) {
        // Skipped outputs are counted and the total is attached to the next one delivered; for
        // example, after two skips the delivered buffer carries 2 and the counter returns to 0.
        ++this.skippedOutputBufferCount;
        outputBuffer.release();
      } else {
        outputBuffer.skippedOutputBufferCount = this.skippedOutputBufferCount;
        this.skippedOutputBufferCount = 0;
        this.queuedOutputBuffers.addLast(outputBuffer);
      }

      // The input goes back to the pool in all three cases.
      this.releaseInputBuffer(inputBuffer);
    }
    return true;
  }

  private void maybeNotifyDecodeLoop() {
    if (this.canDecodeNext()) {
      // notify is enough because only the decode thread waits on this lock.
      this.lock.notify();
    }

  }

  private void maybeThrowDecodeException() throws DecoderException {
    DecoderException exception = this.decodeException;
    if (exception != null) {
      throw exception;
    }
  }

  private void releaseInputBuffer(DecoderInputBuffer inputBuffer) {
    inputBuffer.clear();
    this.availableInputBuffers[this.availableInputBufferCount++] = inputBuffer;
  }

  private void releaseOutputBuffer(OutputBuffer outputBuffer) {
    outputBuffer.clear();
    this.availableOutputBuffers[this.availableOutputBufferCount++] = outputBuffer;
  }

  /**
   * Decodes until decodeBuffer returns false. An interrupt becomes an unchecked exception on the
   * decode thread.
   */
  private void runDecodeLoop() {
    try {
      do {
        if (!this.decodeBuffer()) {
          return;
        }
      } while(true);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Allowed only while every input buffer is back in the pool, so that none is resized while the
   * caller or the decode thread holds it.
   */
  protected final void ensureInputBufferSpace(int size) {
    Preconditions.checkState(this.availableInputBufferCount == this.availableInputBuffers.length);
    DecoderInputBuffer[] inputBuffers = this.availableInputBuffers;
    int count = inputBuffers.length;

    for(int i = 0; i < count; ++i) {
      DecoderInputBuffer inputBuffer = inputBuffers[i];
      inputBuffer.ensureSpaceForWrite(size);
    }

  }

  @CallSuper
  protected void onOutputBufferReleased(OutputBuffer outputBuffer) {
    synchronized (this.lock) {
      this.releaseOutputBuffer(outputBuffer);
      this.maybeNotifyDecodeLoop();
    }
  }

  /**
   * Accepts only the buffer returned by the last dequeueInputBuffer. A pending decode error is
   * thrown first, and then the buffer is not queued.
   */
  public final void queueInputBuffer(DecoderInputBuffer inputBuffer) throws DecoderException {
    synchronized (this.lock) {
      this.maybeThrowDecodeException();
      Preconditions.checkArgument(inputBuffer == this.currentInputBuffer);
      this.queuedInputBuffers.addLast(inputBuffer);
      this.maybeNotifyDecodeLoop();
      this.currentInputBuffer = null;
    }
  }

  @Override
  public void queueInputBuffer(Object inputBuffer) throws DecoderException {
    queueInputBuffer((DecoderInputBuffer) inputBuffer);
  }

  /**
   * Only one input buffer can be held by the caller at a time. An empty pool returns null, which
   * also leaves currentInputBuffer null so that the call can be repeated.
   */
  public final DecoderInputBuffer dequeueInputBuffer() throws DecoderException {
    synchronized (this.lock) {
      this.maybeThrowDecodeException();
      Preconditions.checkState(this.currentInputBuffer == null);
      return this.currentInputBuffer = this.availableInputBufferCount == 0 ? null : this.availableInputBuffers[--this.availableInputBufferCount];
    }
  }

  @Nullable
  public final OutputBuffer dequeueOutputBuffer() throws DecoderException {
    synchronized (this.lock) {
      this.maybeThrowDecodeException();
      return this.queuedOutputBuffers.isEmpty() ? null : this.queuedOutputBuffers.removeFirst();
    }
  }

  /**
   * Setting flushed makes the output of any decode now in progress be dropped and tells the next
   * decode to reset. It also returns the held and queued inputs to the pool and releases every
   * queued output.
   */
  public final void flush() {
    synchronized (this.lock) {
      this.flushed = true;
      this.skippedOutputBufferCount = 0;
      if (this.currentInputBuffer != null) {
        this.releaseInputBuffer(this.currentInputBuffer);
        this.currentInputBuffer = null;
      }

      while(!this.queuedInputBuffers.isEmpty()) {
        this.releaseInputBuffer(this.queuedInputBuffers.removeFirst());
      }

      while(!this.queuedOutputBuffers.isEmpty()) {
        this.queuedOutputBuffers.removeFirst().release();
      }

    }
  }

  @CallSuper
  public void release() {
    synchronized (this.lock) {
      this.released = true;
      this.lock.notify();
    }

    try {
      this.decodeThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

  }

  @Override
  public final void setOutputStartTimeUs(long outputStartTimeUs) {
    synchronized (this.lock) {
      Preconditions.checkState(this.availableInputBufferCount == this.availableInputBuffers.length || this.flushed);
      this.outputStartTimeUs = outputStartTimeUs;
    }
  }

  /**
   * With a start time of 1000, a buffer at 999 fails and one at 1000 passes; with the unset
   * sentinel every buffer passes.
   */
  protected final boolean isAtStartTime(long timeUs) {
    synchronized (this.lock) {
      long outputStartTimeUs = this.outputStartTimeUs;
      return outputStartTimeUs == C.TIME_UNSET || timeUs >= outputStartTimeUs;
    }
  }

  protected abstract DecoderInputBuffer createInputBuffer();

  protected abstract OutputBuffer createOutputBuffer();

  @Nullable
  protected abstract DecoderException decode(DecoderInputBuffer inputBuffer, OutputBuffer outputBuffer, boolean reset);

  protected abstract DecoderException createUnexpectedDecodeException(Throwable error);

}
