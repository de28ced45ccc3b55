/*
 * Starts the app the way Android does and prints each step instead of asserting. The launcher
 * intent starts LaunchActivity, the intent it starts builds SplashActivity, and that one's builds
 * MainActivity, so each activity receives exactly the intent its predecessor sent. It then plays a
 * reference note, runs the tuner on a 440 Hz sine and the metronome for a second, and prints each
 * call's answer and every event each channel received.
 */
package tech.welridex.tuner.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;

import tech.welridex.tuner.tuner.activity.LaunchActivity;
import tech.welridex.tuner.tuner.activity.SplashActivity;
import tech.welridex.tuner.violintuner.R;

/**
 * Starts the app as Android does and plays the Dart side for a moment, printing what comes back.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  private static void print(String what, Object value) {
    // Two spaces separate the label from the value.
    System.out.println(what + "  " + value);
  }

  private static void printAndForget(DartSide dart, String channel) {
    for (Object message : dart.messages(channel)) {
      // Labels each message with the channel name after its first slash, for example
      // pd_message_channel.
      print(channel.substring(channel.indexOf('/') + 1), message);
    }
    // Clearing the list keeps a later print of the same channel from repeating these messages.
    dart.messages(channel).clear();
  }

  @Test
  public void start() {
    Application application = RuntimeEnvironment.getApplication();
    // The microphone is granted first so that the splash goes straight on to the main screen.
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
    Intent toSplash = shadowOf(launch).getNextStartedActivity();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
    Intent toMain = shadowOf(splash).getNextStartedActivity();
    print("started", launcher.getComponent().getShortClassName() + " -> "
        + toSplash.getComponent().getShortClassName() + " -> " + toMain.getComponent().getShortClassName());
    DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class, toMain).setup());

    print("playInstrumentSound A4 ->", dart.call("playInstrumentSound", "instrumentType", 0, "keyNumber", 49));
    ShadowSoundPool notes = DartSide.soundPoolOf(app.sound.SoundPlayer.getInstance());
    for (int note : new int[] {R.raw.g3, R.raw.d4, R.raw.a4, R.raw.e5}) {
      if (notes.wasResourcePlayed(note)) {
        print("sound pool played", application.getResources().getResourceName(note));
      }
    }

    DartSide.microphoneHears(440.0);
    print("initTuner on a 440 Hz sine ->", dart.call("initTuner"));
    // 800 ms of real time gives the audio dispatcher time to send pitch events.
    dart.runFor(800);
    print("stopTuner ->", dart.call("stopTuner"));
    printAndForget(dart, DartSide.PITCH);
    printAndForget(dart, DartSide.ERRORS);
    // Puts back the default recorder source so later recorders get no sine.
    ShadowAudioRecord.clearSource();

    // Paces the metronome's writes so that one second of running plays one second of beats.
    ShadowAudioTrack.addAudioDataListener(DartSide.DEVICE);
    print("setMetronomeTempoBPM 120 ->", dart.call("setMetronomeTempoBPM", "tempoBPM", 120.0, "mbp",
        "{\"sc\":4,\"bl\":[{\"at\":0,\"bn\":1,\"l\":3,\"t\":0},{\"at\":0,\"bn\":0,\"l\":0,\"t\":1}]}", "v", 1));
    print("startMetronome ->", dart.call("startMetronome"));
    dart.runFor(1000);
    print("stopMetronome ->", dart.call("stopMetronome"));
    // Delivers beats that were posted before the stop.
    dart.runFor(50);
    printAndForget(dart, DartSide.BEATS);
    ShadowAudioTrack.removeAudioDataListener(DartSide.DEVICE);
    dart.controller.destroy();
  }
}
