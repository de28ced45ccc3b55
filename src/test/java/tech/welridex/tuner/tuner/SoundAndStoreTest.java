/*
 * Checks MainActivity's sound and store methods after SplashActivity has run with the microphone
 * granted. It covers reference notes by key number, the chime's volume, opening the store page,
 * moving the task to the back, and the answer to an unknown method. Notes go through
 * app.sound.SoundPlayer and the chime through the tuner package's SoundPlayer; both are read as
 * singletons, and their sound pools are reached by reflection.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import tech.welridex.tuner.tuner.activity.SplashActivity;
import tech.welridex.tuner.violintuner.R;

@RunWith(RobolectricTestRunner.class)
public class SoundAndStoreTest {

  private DartSide dart;

  /** The splash loads both players, then the main screen answers the Dart side. */
  @Before
  public void startThroughTheSplash() {
    // Granting first makes the splash go on at once instead of asking for the microphone.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Robolectric.buildActivity(SplashActivity.class).setup();
    dart = DartSide.startMain();
  }

  @After
  public void finish() {
    dart.controller.destroy();
  }

  @Test
  public void referenceNotesPlayByKeyAndNothingElsePlays() {
    ShadowSoundPool pool = DartSide.soundPoolOf(app.sound.SoundPlayer.getInstance());
    // Each pair is a key number and the raw resource that key must play.
    int[][] notes = {{35, R.raw.g3}, {42, R.raw.d4}, {49, R.raw.a4}, {56, R.raw.e5}};
    for (int[] note : notes) {
      assertEquals(true, dart.call("playInstrumentSound", "instrumentType", 0, "keyNumber", note[0]));
      assertTrue(pool.wasResourcePlayed(note[1]));
    }
    assertEquals(true, dart.call("stopInstrumentSound"));

    // Clearing the record means the next two calls are judged on their own.
    pool.clearPlayed();
    // Key 50 has no entry in the table above, and the next call gives no keyNumber at all; both
    // still answer true but play none of the four notes.
    assertEquals(true, dart.call("playInstrumentSound", "instrumentType", 0, "keyNumber", 50));
    assertEquals(true, dart.call("playInstrumentSound", "instrumentType", 0));
    for (int[] note : notes) {
      assertFalse(pool.wasResourcePlayed(note[1]));
    }
  }

  @Test
  public void theChimePlaysAtTheMusicVolume() {
    AudioManager audio = (AudioManager) dart.main.getSystemService(Context.AUDIO_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    // The expected volume is the music stream's level as a fraction of its maximum; for example,
    // with a maximum of 15 it is 5 / 15 = 0.333.
    float volume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    assertEquals(true, dart.call("playCorrectSound"));

    ShadowSoundPool.Playback played = DartSide.soundPoolOf(tech.welridex.tuner.tuner.sound.SoundPlayer.getInstance())
        .getResourcePlaybacks(R.raw.correct).get(0);
    assertEquals(volume, played.leftVolume, 1e-6);
    assertEquals(volume, played.rightVolume, 1e-6);
  }

  @Test
  public void appStoreBackAndUnknownMethods() {
    assertEquals(true, dart.call("openAppStore", "appStoreUrl", "tech.welridex.tuner.violintuner"));
    Intent store = shadowOf(dart.main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The package id passed as appStoreUrl becomes the id of a market details URI.
    assertEquals("market://details?id=tech.welridex.tuner.violintuner", store.getDataString());

    assertEquals(true, dart.call("moveTaskToBack"));
    assertTrue(shadowOf(dart.main).isTaskMovedToBack());

    // A method the app does not handle answers notImplemented.
    assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("tuneTheCello"));
  }
}
