/*
 * Drives the metronome through MainActivity's channel methods in real time. DEVICE is installed
 * before each test so that AudioTrack writes last as long as their sound, and runFor lets the beat
 * events posted to the main looper be delivered. Each event on the beats channel is a map, and its
 * beat and bar fields follow the pattern's accents and the bar count. After each test the
 * metronome is stopped and the activity destroyed, unless the test has already destroyed it
 * itself.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import tech.welridex.tuner.tuner.metronome.Metronome;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

  /** Four steps a beat, accents 1, 2, 2, 2, each step a beat mark. */
  static final String PATTERN = "{\"sc\":4,\"bl\":["
      + "{\"at\":0,\"bn\":1,\"l\":3,\"t\":0},{\"at\":1,\"bn\":2,\"l\":2,\"t\":0},"
      + "{\"at\":2,\"bn\":2,\"l\":2,\"t\":0},{\"at\":3,\"bn\":2,\"l\":1,\"t\":0}]}";

  /**
   * Each test must assign this, because stopMetronome reads it after every test.
   */
  private DartSide dart;

  @Before
  public void playInRealTime() {
    ShadowAudioTrack.addAudioDataListener(DartSide.DEVICE);
  }

  @After
  public void stopMetronome() {
    // The second test destroys the activity itself, so it is not stopped or destroyed a second
    // time here.
    if (!dart.main.isDestroyed()) {
      dart.call("stopMetronome");
      dart.controller.destroy();
    }
    ShadowAudioTrack.removeAudioDataListener(DartSide.DEVICE);
  }

  /**
   * Collects one key's value from each event map in order, giving null where a map lacks the key.
   */
  private static List<Object> field(List<Object> events, String key) {
    List<Object> values = new ArrayList<>();
    for (Object event : events) {
      values.add(((Map<?, ?>) event).get(key));
    }
    return values;
  }

  @Test
  public void aPatternPlaysItsBeatsStopsAndPlaysAgain() {
    dart = DartSide.startMain();
    CameraManager cameras = (CameraManager) dart.main.getSystemService(Context.CAMERA_SERVICE);
    // Registers a camera with id 0 so that the flash has a torch to switch.
    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    List<Object> beats = dart.messages(DartSide.BEATS);
    // Asking with f 1 makes the app request the camera permission, which the next assertion
    // checks.
    assertEquals(true, dart.call("setMetronomeTempoBPM", "tempoBPM", 120.0, "mbp", PATTERN, "v", 1, "f", 1));
    assertEquals(Manifest.permission.CAMERA, shadowOf(dart.main).getLastRequestedPermission().requestedPermissions[0]);
    // Flash asked for again while that request waits: Android cancels the second request at once.
    assertEquals(true, dart.call("setMetronomeTempoBPM", "tempoBPM", 120.0, "f", 1));
    // Granting only after the request leaves that request pending while the second call is made.
    shadowOf(dart.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    dart.call("startMetronome");
    // At 120 bpm with 4 steps a beat, a step lasts 60 / 120 / 4 = 0.125 s, so 1.9 s plays about 15
    // steps; the test needs only 6.
    dart.runFor(1900);

    assertTrue(beats.size() >= 6);
    // beat is each step's accent, 1, 2, 2, 2, and bar goes up by one each time the pattern starts
    // over.
    assertEquals(List.of(1, 2, 2, 2, 1, 2), field(beats, "beat").subList(0, 6));
    assertEquals(List.of(1, 1, 1, 1, 2, 2), field(beats, "bar").subList(0, 6));
    Vibrator vibrator = (Vibrator) dart.main.getSystemService(Context.VIBRATOR_SERVICE);
    // The vibration pattern is no delay followed by 100 ms on.
    assertArrayEquals(new long[] {0, 100}, shadowOf(vibrator).getPattern());
    // The torch pulse ends 100 ms after the last accent.
    assertTrue(shadowOf(cameras).getTorchMode("0"));
    // Moves the looper clock past the scheduled torch-off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(shadowOf(cameras).getTorchMode("0"));

    dart.call("stopMetronome");
    // The 50 ms run delivers beats posted before the stop, so a count taken afterwards must not
    // grow over the next 400 ms.
    dart.runFor(50);
    int stoppedAt = beats.size();
    dart.runFor(400);
    assertEquals(stoppedAt, beats.size());

    // A new tempo without a pattern keeps the pattern.
    dart.call("setMetronomeTempoBPM", "tempoBPM", 240.0);
    dart.call("startMetronome");
    // At 240 bpm a step is 60 / 240 / 4 = 62.5 ms, so 600 ms gives about nine steps; the test
    // needs at least five.
    dart.runFor(600);
    assertTrue(beats.size() >= stoppedAt + 5);
    // After a stop, playback starts again from the pattern's first step.
    assertEquals(List.of(1, 2, 2, 2, 1), field(beats, "beat").subList(stoppedAt, stoppedAt + 5));
  }

  @Test
  public void aLaggingScreenGetsEachBeatOnceAndDestroyingMainEndsThePlayback() throws Exception {
    dart = DartSide.startMain();
    List<Object> beats = dart.messages(DartSide.BEATS);
    dart.call("setMetronomeTempoBPM", "tempoBPM", 120.0, "mbp", PATTERN);
    dart.call("startMetronome");
    // The main looper runs what the poll timer posts only every 100 ms.
    long end = System.currentTimeMillis() + 2000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(100);
      // Because the looper runs only every 100 ms, several beats queue up between runs, and each
      // must still arrive exactly once and in order.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(beats.size() >= 6);
    assertEquals(List.of(1, 2, 2, 2, 1, 2), field(beats, "beat").subList(0, 6));

    Metronome playing = dart.main.metronome;
    // Destroying the activity must stop the metronome it held.
    dart.controller.pause().stop().destroy();
    assertFalse(playing.isActive());
  }
}
