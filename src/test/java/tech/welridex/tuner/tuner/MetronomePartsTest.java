/*
 * Tests the metronome's parts without the channels: the audio that runPlayback writes for each
 * step and the beat marks it records, copy's handling of the player, SoundBank's loading of clips
 * from assets, and TaskRunner's delivery of results and errors. runPlayback runs on the test
 * thread, and an AudioTrack listener stops it from inside a write, so its writes can be counted
 * exactly.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.os.Looper;

import app.task.ContextCallback;
import app.task.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import tech.welridex.tuner.tuner.metronome.BeatMark;
import tech.welridex.tuner.tuner.metronome.Metronome;
import tech.welridex.tuner.tuner.metronome.SoundBank;
import tech.welridex.tuner.tuner.model.SampleGroup;
import tech.welridex.tuner.tuner.utils.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class MetronomePartsTest {

  private static byte[] asset(String name) throws Exception {
    // The path is relative to the module directory that the tests run in, so the clips come
    // straight from the source tree.
    return Files.readAllBytes(Paths.get("src/main/assets/sound", name));
  }

  @Test
  public void stepsAreTruncatedClipsSpillAndMarksFollowTheSteps() throws Exception {
    // Fills SoundBank's static clip fields, which runPlayback then reads.
    SoundBank.loadSounds(RuntimeEnvironment.getApplication());
    Metronome metronome = new Metronome();
    // 60 / 600 / 4 * 44100 = 1102.5 samples a step, truncated to 1102: shorter than the drum clip.
    metronome.setBpm(600.0);
    metronome.setPattern(JsonUtils.fromJson("{\"sc\":4,\"bl\":["
        + "{\"at\":2,\"bn\":1,\"l\":3,\"t\":0},{\"at\":0,\"bn\":0,\"l\":0,\"t\":1},"
        + "{\"at\":0,\"bn\":2,\"l\":1,\"t\":0}]}", SampleGroup.class));
    List<byte[]> written = new ArrayList<>();
    ShadowAudioTrack.OnAudioDataWrittenListener device = (track, bytes, format) -> {
      written.add(bytes);
      // Stopping during the fourth write makes runPlayback return on this thread once that write
      // is done.
      if (written.size() == 4) {
        metronome.stop();
      }
    };
    ShadowAudioTrack.addAudioDataListener(device);
    try {
      metronome.runPlayback();
    } finally {
      // The listener list is global, so it is emptied even when playback throws.
      ShadowAudioTrack.removeAudioDataListener(device);
    }

    byte[] drum = SoundBank.beatDrumHigh;
    // At 2 bytes a sample, the 1102 samples of a step are 2204 bytes.
    assertEquals(2 * 1102, written.get(0).length);
    assertArrayEquals(Arrays.copyOfRange(drum, 0, 2204), written.get(0));
    // The silent second step carries on the drum clip that the first step began.
    assertArrayEquals(Arrays.copyOfRange(drum, 2204, 4408), written.get(1));
    // The pattern has three steps, so the fourth write starts the pattern again and matches the
    // first.
    assertArrayEquals(written.get(0), written.get(3));

    // A mark where each step with t 0 starts, with that step's accent; none for the t 1 step.
    int[][] marks = {{0, 0, 1}, {1, 2204, 2}, {2, 3306, 1}};
    // Positions count samples, and steps start at 0, 1102, 2204 and 3306. The t 1 step at 1102 has
    // no mark, so the three marks sit at 0, 2204 and 3306, the last being the first step played
    // again.
    assertEquals(marks.length, metronome.beatMarks.size());
    for (int i = 0; i < marks.length; i++) {
      BeatMark mark = metronome.beatMarks.get(i);
      assertArrayEquals(marks[i], new int[] {mark.index, mark.position, mark.accent});
    }
  }

  @Test
  public void copyTakesOverThePlayerOfARunningOrStoppedMetronome() {
    Metronome stopped = new Metronome();
    stopped.stop();
    Metronome copy = stopped.copy();
    // Even a copy of a stopped metronome gets a track that is playing.
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, copy.getPlayer().getAudioTrack().getPlayState());

    copy.copy();
    // Once the copy has been copied in turn, it reports that it is not active.
    assertFalse(copy.isActive());
  }

  @Test
  public void soundBankSkipsTheHeaderAndLeavesAMissingClipNull() throws Exception {
    // An asset folder that lacks one clip.
    File apk = File.createTempFile("assets", ".apk");
    apk.deleteOnExit();
    // A zip whose entries sit under assets/sound/ is enough for an AssetManager to open as an
    // asset path.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      for (String name : new File("src/main/assets/sound").list()) {
        if (!name.equals("beat_drum_low.wav")) {
          zip.putNextEntry(new ZipEntry("assets/sound/" + name));
          zip.write(asset(name));
        }
      }
    }
    // The AssetManager constructor and addAssetPath are not public API, so both are reached by
    // reflection.
    AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    // Only getAssets is overridden, so loadSounds sees the reduced folder while everything else
    // comes from the application.
    Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };

    SoundBank.loadSounds(context);

    byte[] file = asset("beat_clav_mid.wav");
    // A canonical WAV header is 44 bytes, so the stored clip is the file without its first 44
    // bytes.
    assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), SoundBank.beatClavMid);
    // A clip missing from the folder leaves its field null instead of making loadSounds throw.
    assertNull(SoundBank.beatDrumLow);
    assertNotNull(SoundBank.beatDrumMid);
  }

  @Test
  public void taskRunnerHandsResultAndErrorToTheCallbackWithTheContext() {
    Context context = RuntimeEnvironment.getApplication();
    Object[] seen = new Object[4];
    ContextCallback<Integer> callback = new ContextCallback<Integer>() {
      @Override
      public void onSuccess(Context ctx, Integer result) {
        seen[0] = ctx;
        seen[1] = result;
      }

      @Override
      public void onError(Context ctx, Exception error) {
        seen[2] = ctx;
        seen[3] = error;
      }
    };
    IllegalStateException failure = new IllegalStateException("no clip");

    TaskRunner.execute(context, () -> 42, callback);
    TaskRunner.execute(context, () -> {
      // The supplier throws, so onError must receive this same exception along with the context.
      throw failure;
    }, callback);
    long end = System.currentTimeMillis() + 5000;
    // Idles the main looper, where the callbacks are expected, until both have arrived or 5
    // seconds have passed.
    while ((seen[1] == null || seen[3] == null) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
    }

    assertSame(context, seen[0]);
    assertEquals(42, seen[1]);
    assertSame(context, seen[2]);
    assertSame(failure, seen[3]);
  }
}
