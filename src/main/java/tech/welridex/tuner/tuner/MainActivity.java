/*
 * Hosts the Flutter UI and bridges it to native tuner, instrument-sound and metronome code.
 * configureFlutterEngine sets up the metronome and a polling timer, opens three message channels
 * that push pitch readings, detector result codes and beats to Dart, and registers a method
 * channel that dispatches Dart commands by name. Metronome playback runs as a background task,
 * while MetronomeTask polls the audio playback head every 8 ms and posts a beat to Dart once
 * playback passes it, vibrating or pulsing the torch on accented beats when enabled.
 * metronomeFactory holds the settings and metronome is a copy rebuilt from it after each stop.
 */
package tech.welridex.tuner.tuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.task.ContextCallback;
import app.task.TaskRunner;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tech.welridex.tuner.tuner.sound.SoundPlayer;
import tech.welridex.tuner.tuner.model.SampleGroup;
import tech.welridex.tuner.tuner.pitch.PitchDetector;
import tech.welridex.tuner.tuner.pitch.PitchListener;
import tech.welridex.tuner.tuner.metronome.BeatListener;
import tech.welridex.tuner.tuner.metronome.BeatMark;
import tech.welridex.tuner.tuner.metronome.Metronome;
import tech.welridex.tuner.tuner.metronome.SoundBank;
import tech.welridex.tuner.tuner.utils.JsonUtils;

public class MainActivity extends FlutterActivity implements PitchListener, BeatListener {

  private PitchDetector tuner;

  private Timer pollTimer;

  /**
   * Set when stopTuner releases the detector; the startTuner command restarts the detector only
   * while this is set.
   */
  private boolean stopped = false;

  /**
   * 1 enables vibration on accented beats; set from the "v" argument of setMetronomeTempoBPM.
   */
  private Integer vibrateOn = 0;

  /**
   * 1 enables a torch pulse on accented beats; set from the "f" argument, and it decides whether
   * CAMERA permission is requested.
   */
  private Integer flashOn = 0;

  /**
   * Ensures the activity is handed to the activity tracker once, not on every onStart.
   */
  private boolean registered = false;

  BasicMessageChannel<Object> pitchChannel;
  BasicMessageChannel<Object> statusChannel;
  BasicMessageChannel<Object> beatChannel;

  /**
   * Template holding the current settings; in this class it is only copied from, never played.
   */
  Metronome metronomeFactory;

  /**
   * The instance that is played and polled; resetMetronome replaces it, so code reads the field
   * afresh rather than keeping an old reference across a stop.
   */
  Metronome metronome;

  /**
   * A cancelled Timer cannot be reused, which is why startPollTimer always creates a new one.
   */
  private void stopPollTimer() {
    try {
      if (pollTimer != null) {
        pollTimer.cancel();
      }
    } catch (Exception ignore) {

    }
  }

  private void openMarket(String appStoreUrl) {

    Uri uri = Uri.parse("market://details?id=" + appStoreUrl);
    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
    try {
      startActivity(myAppLinkToMarket);
    } catch (Exception e) {
    }
  }

  /**
   * Asks for CAMERA only when flash is on and the permission is missing; runtime permissions exist
   * only from Android M. With flash off the list is empty and nothing is requested.
   */
  private void requestCameraPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> perms = new ArrayList<String>();
      if (this.flashOn == 1) {
        perms.add(Manifest.permission.CAMERA);
      }

      boolean allPermissionsGranted = true;
      for (String perm : perms) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
          allPermissionsGranted = false;
          break;
        }
      }

      if (!allPermissionsGranted) {
        // onRequestPermissionsResult matches 257 and runs this check again once CAMERA is granted;
        // a refusal or a cancelled request is not asked again.
        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 257);
      }
    }
  }

  /**
   * Uses the first listed camera's torch; any failure, including a device with no camera id, is
   * ignored.
   */
  private void torchOff() {
    try {
      CameraManager camMan = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
      String[] cameraIds = camMan.getCameraIdList();
      camMan.setTorchMode(cameraIds[0], false);
    } catch (Exception ignore) {

    }
  }

  /**
   * Runs from configureFlutterEngine before the channels exist; the poll timer's first run is
   * delayed one second, so the channels are set by then in normal startup.
   */
  private void setupMetronome() {

    SoundBank.loadSounds(this);

    metronomeFactory = new Metronome();
    metronomeFactory.setListener(this);
    metronome = metronomeFactory.copy();

    startPollTimer();

    metronomeFactory.setBeatsPerMeasure(4);
  }

  /**
   * Creates a detector that reports back through onPitchDetected and onError, then starts it.
   */
  private void startTuner() {
    tuner = new PitchDetector(this, this);
    tuner.start();
  }

  @Override
  public void onPitchDetected(final double frequency, final double dbspl) {
    // Flutter channel messages are sent from the main thread, so each reading is posted there.
    this.runOnUiThread(() -> this.pitchChannel.send(new PitchEvent(this, frequency, dbspl)));
  }

  @Override
  public void onError(int result) {
    // Forwards the detector's integer result code to Dart unchanged.
    this.statusChannel.send(result);
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

    // Keeps the screen on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setupMetronome();

    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // Each channel name must match the one the Dart side listens on; the standard codec delivers
    // maps such as PitchEvent as Dart maps.
    pitchChannel = new BasicMessageChannel<Object>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/pd_message_channel", StandardMessageCodec.INSTANCE);
    statusChannel = new BasicMessageChannel<Object>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/em_message_channel", StandardMessageCodec.INSTANCE);
    beatChannel = new BasicMessageChannel<Object>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/metronome_message_channel", StandardMessageCodec.INSTANCE);

    // Every known method replies true, even when its work threw and the exception was swallowed;
    // unknown names get notImplemented instead.
    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/method_channel").setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
      boolean handled = true;
        switch (call.method) {
          case "initTuner":
            startTuner();
            break;
          case "startTuner":
            // Restarts only after stopTuner has run; resumeTuner is the path after pauseTuner.
            if (stopped) {
              if (tuner != null) {
                tuner.start();
              }
            }
            break;
          case "stopTuner":
              if (tuner != null) {
                tuner.stop();
                tuner.release();
                stopped = true;
              }
            break;
          case "resumeTuner":
            if (tuner != null) {
              tuner.start();
            }
            break;
          case "pauseTuner":
            if (tuner != null) {
              tuner.pause();
            }
            break;
          case "playInstrumentSound":
            try {
              // A missing argument is null, so intValue throws and the note is skipped silently.
              Integer instrumentType = call.argument("instrumentType");
              Integer keyNumber = call.argument("keyNumber");
              // Fully qualified because the imported SoundPlayer is a different class.
              app.sound.SoundPlayer.getInstance().playNote(instrumentType.intValue(), keyNumber.intValue());
            } catch (Exception ignore) {

            }
            break;
          case "stopInstrumentSound":
          try {
            app.sound.SoundPlayer.getInstance().stop();
          } catch (Exception ignore) {

          }
          break;
          case "playCorrectSound":
            try {
              // This is the imported SoundPlayer, not the instrument player above.
              SoundPlayer.getInstance().play();
            } catch (Exception ignore) {

            }
            break;
          case "setMetronomeTempoBPM":
            try {
              Double tempoBPM = call.argument("tempoBPM");
              // Each setting goes to both the template and the live metronome, so a change applies
              // now and survives the next reset copy.
              metronomeFactory.setBpm(tempoBPM);
              metronome.setBpm(tempoBPM);
              String mbpsJson = call.argument("mbp");
              if (mbpsJson != null) {
                // mbp carries a SampleGroup as JSON; if parsing throws, the vibrate and flash
                // flags below are not updated.
                SampleGroup mbps = JsonUtils.fromJson(mbpsJson, SampleGroup.class);
                metronomeFactory.setPattern(mbps);
                metronome.setPattern(mbps);
              }
              Integer v = call.argument("v");
              if (v != null) {
                vibrateOn = v;
              }
              Integer f = call.argument("f");
              if (f != null) {
                flashOn = f;
              }
              // Runs after flashOn is updated, so permission is asked for as soon as flash is
              // switched on.
              requestCameraPermission();
            } catch (Exception ignore) {

            }
            break;
          case "startMetronome":
            startMetronome();
            break;
          case "stopMetronome":
            stopMetronome();
            break;
          case "openAppStore":
            try {
              openMarket(call.argument("appStoreUrl"));
            } catch (Exception ignore) {

            }
            break;
          case "moveTaskToBack":
            // Moves the task to the background instead of finishing; with false this works only
            // when this activity is the task's root.
            this.moveTaskToBack(false);
            break;
          default:
            result.notImplemented();
            handled = false;
        }
        if (handled) {
          result.success(true);
        }

    });
  }

  /**
   * Playback always starts from a fresh copy, because stopMetronome replaces metronome before the
   * task is created.
   */
  private void startMetronome() {

    // 再播放之前把之前播放的停掉
    stopMetronome();

    // The lambda reads the metronome field on the background thread when it runs; its Boolean
    // result and any error are ignored.
    TaskRunner.execute(MainActivity.this,
        () -> metronome.runPlayback(),
        new ContextCallback<Boolean>() {

          @Override
          public void onSuccess(Context ctx, Boolean result) {
          }

          @Override
          public void onError(Context ctx, Exception error) {

          }

        });

  }

  /**
   * Stops playback and swaps in a fresh copy of the template, so the next start has the saved
   * settings and no leftover beat marks.
   */
  private void stopMetronome() {
    metronome.stop();
    resetMetronome();
  }

  /**
   * Created on the thread that builds the activity, so its messages run there; message 1 turns the
   * torch off.
   */
  @SuppressLint("HandlerLeak")
  Handler flashHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case 1:
          torchOff();
          break;
      }
    }
  };

  /**
   * Clears the outgoing instance's settings and beat marks before replacing it, so a poll still
   * holding the old reference finds no beats to post.
   */
  private void resetMetronome() {
    metronome.setVolume(0.0);
    metronome.setBeatsPerMeasure(0);
    metronome.setLatency(0.0);
    metronome.setBpm(20.0);
    metronome.beatMarks.clear();

    metronome = metronomeFactory.copy();

  }


  /**
   * Same first-camera lookup as torchOff; any exception leaves the torch unchanged.
   */
  private void torchOn() {
    try {
      CameraManager camMan = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
      String[] cameraIds = camMan.getCameraIdList();
      camMan.setTorchMode(cameraIds[0], true);
    } catch (Exception ignore) {

    }
  }

  /**
   * Cancels any earlier timer so one poll thread runs; the first poll comes after 1000 ms, then
   * every 8 ms with a fixed delay between runs.
   */
  private void startPollTimer() {
    stopPollTimer();
    pollTimer = new Timer();
    pollTimer.schedule(new MetronomeTask(), 1000, MetronomeTask.POLL_FREQUENCY);
  }

  /**
   * Runs on the Timer thread: it matches beat marks against the tick count and the playback head
   * and posts each due beat to the UI thread.
   */
  public class MetronomeTask extends TimerTask {

    /**
     * Milliseconds between polls; a beat reaches Dart roughly this long, plus UI thread delay,
     * after the head passes it.
     */
    public static final long POLL_FREQUENCY = 8;

    /**
     * Lets BeatEvent reach the activity's metronome.
     */
    final MainActivity outer = MainActivity.this;

    /** The last beat posted to the UI thread, so it is not posted again before its tick counts. */
    private BeatMark posted;

    @Override
    public void run() {
      try {
        // Read once so the whole pass uses one instance even if stopMetronome swaps the field
        // meanwhile.
        Metronome metronome = MainActivity.this.metronome;
        if (metronome.isActive()) {
          // AudioTrack reports the head position in frames, so beat.position is compared in that
          // same unit.
          int playbackPositionInBytes = metronome.getPlayer().getAudioTrack().getPlaybackHeadPosition();
          // keep list short
          if (metronome.beatMarks.size() > 100) {
            // Only one mark is dropped per poll, so a longer list shrinks back toward 100 over
            // several polls.
            metronome.beatMarks.remove(0);
          }
          // Walks from the newest mark back and stops at the first one below the current tick.
          // Example: tick 5 with marks 3, 4, 5, 6 checks 6, posts 5 if the head has passed it,
          // then stops at 4.
          for(int i = metronome.beatMarks.size() - 1; i >= 0; i--) {
            BeatMark beat = metronome.beatMarks.get(i);
            if (beat.index == metronome.getTickCount()) {
              // emit the beat as soon as the playback head position is larger than the actual beat
              if (playbackPositionInBytes > beat.position && beat != posted) {
                posted = beat;
                MainActivity.this.runOnUiThread(() -> {
                  MainActivity.this.beatChannel.send(new BeatEvent(this, beat));
                  // Runs after the event is built, so the event's bar uses the tick count this
                  // beat matched.
                  MainActivity.this.metronome.onTick();
                  // Only accent 1 triggers feedback, and vibration or flash only when its flag is
                  // exactly 1.
                  if (beat.accent == 1) {
                    if (vibrateOn == 1)
                      vibrate();
                    if (flashOn == 1)
                      flashPulse();
                  }
                });
              }
            } else if (beat.index < metronome.getTickCount()) {
              break;
            }
          }
        }
      } catch (Exception ignore) {

      }
    }
  }

  /**
   * Pattern waits 0 ms then vibrates 100 ms; repeat index -1 plays it once.
   */
  private void vibrate() {
    try {
      Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null) {
        v.vibrate(new long[]{0, 100}, -1);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Lights the torch and schedules it off 100 ms later; removing pending off messages first means
   * back-to-back pulses keep it lit until 100 ms after the latest one.
   */
  private void flashPulse() {
    torchOn();
    flashHandler.removeMessages(1);
    flashHandler.sendEmptyMessageDelayed(1, 100);
  }

  /**
   * Ends the poll thread, releases the detector, stops playback and clears this activity from the
   * tracker.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopPollTimer();
    if (tuner != null) {
      tuner.release();
    }
    metronome.stop();
    TunerApplication.activityTracker.clearActivity();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (!registered) {
      TunerApplication.activityTracker.onActivityStarted(this);
      registered = true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // grantResults can be empty when the request is interrupted, so its length is checked before
    // the first entry is read.
    if (requestCode == 257 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      requestCameraPermission();
    }
  }
}
