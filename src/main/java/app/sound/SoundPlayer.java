/*
 * Plays short instrument samples from one SoundPool owned by a process-wide singleton. loadSounds
 * must run first: it builds the pool and appends one key-number-to-sample-id map for an
 * instrument. playNote finds that map by index, stops the stream it last started and plays the
 * sample once, so each new note cuts off the previous one.
 */
package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import tech.welridex.tuner.violintuner.R;

public class SoundPlayer {

  private SoundPool soundPool;

  private int streamId;

  /**
   * Indexed by instrumentType in the order loadSounds appended each map.
   */
  private List<SparseIntArray> loadedSounds = new ArrayList<SparseIntArray>();

  private static final SoundPlayer instance = new SoundPlayer();

  private SoundPlayer() {

  }

  public static SoundPlayer getInstance() {
    return instance;
  }

  public void stop() {
    soundPool.stop(streamId);
  }

  public void playNote(int instrumentType, int keyNumber) {
    try {
      if (loadedSounds.size() > instrumentType) {
        SparseIntArray instrumentSounds = loadedSounds.get(instrumentType);
        // Keys without a sample, such as 36, yield -1 and play nothing.
        int sampleId = instrumentSounds.get(keyNumber, -1);
        if (sampleId != -1){
          soundPool.stop(this.streamId);
          float volume = 1.0f;
          this.streamId = soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
        }
      }
    } catch (Exception ignore) {

    }
  }

  public void loadSounds(Context applicationContext) {
    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    SparseIntArray sounds = new SparseIntArray();
    sounds.put(35, soundPool.load(applicationContext, R.raw.g3, 1));
    sounds.put(42, soundPool.load(applicationContext, R.raw.d4, 1));
    sounds.put(49, soundPool.load(applicationContext, R.raw.a4, 1));
    sounds.put(56, soundPool.load(applicationContext, R.raw.e5, 1));
    loadedSounds.add(sounds);
  }

}
