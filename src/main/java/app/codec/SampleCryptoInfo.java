/*
 * Keeps a sample's encryption parameters in public fields and mirrors them into one
 * MediaCodec.CryptoInfo that this object owns for its whole life. setCryptoInfo writes both copies
 * together, addToClearBytes adds to the clear-byte count of the first subsample, and the cipher
 * pattern reaches the framework object through PatternHolder, whose class needs API 24.
 */
package app.codec;

import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import androidx.core.util.Preconditions;

public final class SampleCryptoInfo {
  private final MediaCodec.CryptoInfo frameworkCryptoInfo;
  @Nullable
  private final PatternHolder patternHolder;
  @Nullable
  public byte[] iv;
  @Nullable
  public byte[] key;
  public int mode;
  public int[] numBytesOfClearData;
  public int[] numBytesOfEncryptedData;
  public int numSubSamples;
  public int patternClearBlocks;
  public int patternEncryptedBlocks;

  public SampleCryptoInfo() {
    frameworkCryptoInfo = new MediaCodec.CryptoInfo();
    patternHolder = Build.VERSION.SDK_INT >= 24 ? new PatternHolder(frameworkCryptoInfo) : null;
  }

  public MediaCodec.CryptoInfo getFrameworkCryptoInfo() {
    return frameworkCryptoInfo;
  }

  /**
   * Zero is a no-op. Otherwise, the first call made with no array allocates a one-entry array and
   * shares it with the framework object, so later additions reach both; for example, adding 10 and
   * then 6 leaves entry 0 at 16.
   */
  public void addToClearBytes(int clearBytes) {
    if (clearBytes == 0) {
      return;
    }
    if (numBytesOfClearData == null) {
      numBytesOfClearData = new int[1];
      // The framework object is given the same array reference, not a copy, so the += below
      // updates it too.
      frameworkCryptoInfo.numBytesOfClearData = numBytesOfClearData;
    }
    numBytesOfClearData[0] += clearBytes;
  }

  /**
   * Stores the arrays and keys by reference in both this object and the framework object, so a
   * caller that later changes an array changes both.
   */
  public void setCryptoInfo(int numSubSamples, int[] numBytesOfClearData,
                            int[] numBytesOfEncryptedData, byte[] key, byte[] iv,
                            int mode, int encryptedBlocks, int clearBlocks) {
    this.numSubSamples = numSubSamples;
    this.numBytesOfClearData = numBytesOfClearData;
    this.numBytesOfEncryptedData = numBytesOfEncryptedData;
    this.key = key;
    this.iv = iv;
    this.mode = mode;
    this.patternEncryptedBlocks = encryptedBlocks;
    this.patternClearBlocks = clearBlocks;

    frameworkCryptoInfo.numSubSamples = numSubSamples;
    frameworkCryptoInfo.numBytesOfClearData = numBytesOfClearData;
    frameworkCryptoInfo.numBytesOfEncryptedData = numBytesOfEncryptedData;
    frameworkCryptoInfo.key = key;
    frameworkCryptoInfo.iv = iv;
    frameworkCryptoInfo.mode = mode;
    if (Build.VERSION.SDK_INT >= 24) {
      ((PatternHolder) Preconditions.checkNotNull(patternHolder)).setPattern(encryptedBlocks, clearBlocks);
    }
  }


  /**
   * Reuses one Pattern instance: each call overwrites its values and applies it to the shared
   * CryptoInfo again.
   */
  @RequiresApi(24)
  private static final class PatternHolder {
    private final MediaCodec.CryptoInfo frameworkCryptoInfo;
    private final MediaCodec.CryptoInfo.Pattern pattern;

    private PatternHolder(MediaCodec.CryptoInfo frameworkCryptoInfo) {
      this.frameworkCryptoInfo = frameworkCryptoInfo;
      // Starts with a pattern of zero encrypted and zero clear blocks until setPattern is called.
      pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    private void setPattern(int patternEncryptedBlocks, int patternClearBlocks) {
      pattern.set(patternEncryptedBlocks, patternClearBlocks);
      frameworkCryptoInfo.setPattern(pattern);
    }
  }
}
