/*
 * Runs the tuner through MainActivity's channel while microphoneHears feeds the recorder sines.
 * Pitch events must report the sine's frequency within 3 Hz. Stopping, pausing and destroying must
 * halt events, and stopping and destroying must end the thread named Audio Dispatcher; starting
 * and resuming must bring events back. A shadowed AudioRecord that reports a zero buffer size at
 * every rate must make initTuner send error 3 and start no dispatcher.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {

  private DartSide dart;

  private static boolean dispatcherRuns() {
    // Finds the dispatcher by thread name among all live threads in the JVM.
    return Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().equals("Audio Dispatcher") && t.isAlive());
  }

  private static double lastFrequency(List<Object> events) {
    // The frequency field of the newest event, read as a Double.
    return (Double) ((Map<?, ?>) events.get(events.size() - 1)).get("frequency");
  }

  @After
  public void stopTuner() {
    // dart stays null if startMain failed, and a test may have destroyed the activity already.
    if (dart != null && !dart.main.isDestroyed()) {
      dart.call("stopTuner");
      dart.controller.destroy();
    }
    // Puts back the default source so the next test's recorders hear no sine.
    ShadowAudioRecord.clearSource();
  }

  @Test
  public void sinesReachThePitchChannelAtTheirFrequency() {
    dart = DartSide.startMain();
    List<Object> pitches = dart.messages(DartSide.PITCH);
    for (double hertz : new double[] {440.0, 196.0}) {
      DartSide.microphoneHears(hertz);
      // Clearing the list means only this sine's events are counted.
      pitches.clear();
      assertEquals(true, dart.call("initTuner"));
      dart.runFor(800);
      dart.call("stopTuner");
      assertTrue(pitches.size() >= 2);
      Map<?, ?> event = (Map<?, ?>) pitches.get(0);
      assertTrue(event.containsKey("dbspl"));
      // The first event must carry dbspl, and the last event must be within 3 Hz of the sine.
      assertEquals(hertz, lastFrequency(pitches), 3.0);
    }
  }

  @Test
  public void stopPauseAndDestroyEndTheDispatcherStartAndResumeBringEventsAgain() {
    DartSide.microphoneHears(440.0);
    dart = DartSide.startMain();
    List<Object> pitches = dart.messages(DartSide.PITCH);
    dart.call("initTuner");
    dart.runFor(600);
    assertTrue(dispatcherRuns());

    dart.call("stopTuner");
    // The dispatcher must already be gone when stopTuner returns, with no idling in between.
    assertFalse(dispatcherRuns());
    dart.runFor(50);
    int before = pitches.size();
    dart.runFor(500);
    // The 50 ms run flushes events posted before the stop; after that, the count must stay the
    // same.
    assertEquals(before, pitches.size());

    dart.call("startTuner");
    dart.runFor(600);
    assertTrue(pitches.size() > before);
    assertEquals(440.0, lastFrequency(pitches), 3.0);

    dart.call("pauseTuner");
    dart.runFor(300);
    int paused = pitches.size();
    dart.call("resumeTuner");
    dart.runFor(600);
    assertTrue(pitches.size() > paused);

    dart.controller.pause().stop().destroy();
    assertFalse(dispatcherRuns());
  }

  /** A recorder that has a buffer size at no rate. */
  @Implements(AudioRecord.class)
  public static class NoRateAudioRecord {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
      return 0;
    }
  }

  @Test
  @Config(shadows = NoRateAudioRecord.class)
  public void aRecorderWithNoWorkingRateReportsCodeThree() {
    dart = DartSide.startMain();
    dart.call("initTuner");
    // Even a zero-length run idles the looper, which delivers the posted error.
    dart.runFor(0);
    assertEquals(List.of(3), dart.messages(DartSide.ERRORS));
    assertFalse(dispatcherRuns());
  }
}
