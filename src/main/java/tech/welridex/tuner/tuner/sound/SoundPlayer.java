/*
 * Singleton that plays one bundled sound through a SoundPool. load() must run before play(), since
 * it stores the context and creates the pool that play() uses, and registers the sound under key
 * 0. play() scales volume to the current music-stream level over its maximum, so at level 7 of 15
 * both channels play at about 0.47, once, at normal rate.
 */
package tech.welridex.tuner.tuner.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import tech.welridex.tuner.violintuner.R;

/**
 * 声音播放工具类
 *
 */
public class SoundPlayer {

    private static final SoundPlayer instance = new SoundPlayer();
    SoundPool soundPool;
    private Context context;
    HashMap<Integer, Integer> soundIds = new HashMap<>();

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * 播放事件
     */
    public void play() {
        AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        //音量
        float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.soundPool.play(this.soundIds.get(0), volume, volume, 0, 0, 1.0f);
    }

    /**
     * 加载声音
     */
    public void load(Context context) {
        this.context = context;
        // Up to 10 simultaneous streams on the music stream, the same stream whose volume play()
        // reads.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        this.soundIds.put(0, this.soundPool.load(context, R.raw.correct, 1));
    }
}
