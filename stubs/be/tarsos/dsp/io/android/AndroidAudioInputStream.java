// Replacement for TarsosDSP's Android input stream, which the TarsosDSP on Maven Central lacks:
// it reads 16-bit PCM from an AudioRecord for an AudioDispatcher.
package be.tarsos.dsp.io.android;

import android.media.AudioRecord;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

/**
 * Unlike the library's AdError, it carries no code, message or domain.
 */
public class AndroidAudioInputStream implements TarsosDSPAudioInputStream {

  private final AudioRecord audioRecord;

  private final TarsosDSPAudioFormat format;

  public AndroidAudioInputStream(AudioRecord audioRecord, TarsosDSPAudioFormat format) {
    this.audioRecord = audioRecord;
    this.format = format;
  }

  @Override
  public long skip(long bytesToSkip) {
    byte[] skipped = new byte[(int) bytesToSkip];
    return Math.max(0, read(skipped, 0, skipped.length));
  }

  /** A recorder error (a negative count) ends the stream. */
  @Override
  public int read(byte[] b, int off, int len) {
    int read = audioRecord.read(b, off, len);
    return read < 0 ? -1 : read;
  }

  @Override
  public void close() {
    audioRecord.stop();
    audioRecord.release();
  }

  @Override
  public TarsosDSPAudioFormat getFormat() {
    return format;
  }

  /** A live recording has no known length. */
  @Override
  public long getFrameLength() {
    return -1;
  }
}
