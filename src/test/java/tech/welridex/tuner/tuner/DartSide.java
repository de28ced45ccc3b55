/*
 * Acts as the Dart end of MainActivity's Flutter channels. call packs alternating keys and values
 * into a map, sends it on the method channel and returns the answer. messages gives the list of
 * what the app sent on a channel, which tests keep reading as it grows. runFor lets real time pass
 * while the main looper runs what audio threads post to it. The static helpers pace audio the way
 * hardware does: DEVICE makes each AudioTrack write last as long as its sound, and microphoneHears
 * feeds every AudioRecord a sine.
 */
package tech.welridex.tuner.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Dart side of MainActivity's channels: it calls methods and reads what the app sent.
 */
public final class DartSide {

  public static final String PITCH = "tech.welridex.tuner/pd_message_channel";
  public static final String ERRORS = "tech.welridex.tuner/em_message_channel";
  public static final String BEATS = "tech.welridex.tuner/metronome_message_channel";
  public static final String NOT_IMPLEMENTED = "notImplemented";

  /** Plays the device's part: a write takes as long as its samples sound at 44100 Hz. */
  public static final ShadowAudioTrack.OnAudioDataWrittenListener DEVICE = (track, bytes, format) -> {
    try {
      // bytes / 2 counts 16-bit samples; for example, 4410 bytes are 2205 samples, and 2205 * 1000
      // / 44100 = 50 ms.
      Thread.sleep(bytes.length / 2 * 1000L / 44100);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the writing thread can still see it.
      Thread.currentThread().interrupt();
    }
  };

  public final ActivityController<MainActivity> controller;
  public final MainActivity main;
  private final BinaryMessenger messenger;

  public DartSide(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.main = controller.get();
    this.messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  public static DartSide startMain() {
    return new DartSide(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Calls a method with arguments given as key, value, ...; returns what the app answered. */
  public Object call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Keys and values must come in pairs; with an odd count the last key has no value, and i + 1
    // runs past the end of the array.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    // A one-element array lets the anonymous Result store the answer. It is read as soon as
    // invokeMethod returns, so only an answer given during the call is seen; otherwise the method
    // returns null.
    Object[] answer = new Object[1];
    messenger.invokeMethod("tech.welridex.tuner/method_channel", method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        answer[0] = result;
      }

      @Override
      public void notImplemented() {
        answer[0] = NOT_IMPLEMENTED;
      }
    });
    return answer[0];
  }

  public List<Object> messages(String channel) {
    return messenger.messages(channel);
  }

  /** Lets real time pass while the main looper runs what other threads post to it. */
  public void runFor(long millis) {
    // The loop always idles at least once, even for 0 ms, and idles once more after the deadline
    // so that posts made during the last sleep still run.
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        // The 1 ms sleep gives the audio and timer threads time to run between idles.
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the sound pool of one of the app's sound players was asked to play. */
  public static ShadowSoundPool soundPoolOf(Object player) {
    // Reads the player's private field named soundPool by reflection, so a player without that
    // field makes this throw.
    return shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
  }

  /** Feeds every recorder a sine at its own rate, paced as a microphone delivers it. */
  public static void microphoneHears(double hertz) {
    // Replaces the source of every AudioRecord until ShadowAudioRecord.clearSource is called.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      // A running sample count keeps the sine's phase continuous from one read to the next.
      long samples = 0;

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        int rate = record.getSampleRate();
        // Writes size / 2 samples of amplitude 12000, each stored little-endian with the low byte
        // first.
        for (int i = 0; i < size / 2; i++, samples++) {
          short value = (short) (12000 * Math.sin(2 * Math.PI * hertz * samples / rate));
          data[offset + 2 * i] = (byte) value;
          data[offset + 2 * i + 1] = (byte) (value >> 8);
        }
        try {
          // Sleeps for as long as the samples last; for example, 4096 bytes at 44100 Hz are 2048
          // samples, and 2048 * 1000 / 44100 = 46 ms after integer division.
          Thread.sleep(size / 2 * 1000L / rate);
        } catch (InterruptedException e) {
          // On interrupt the read returns an error code instead of a byte count, so the reader
          // sees a failed read.
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
        return size;
      }
    });
  }
}
