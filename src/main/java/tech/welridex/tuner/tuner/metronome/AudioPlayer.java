/*
 * Wraps one Android AudioTrack that plays 16-bit mono PCM on the music stream at a fixed sample
 * rate. start or setAudioTrack must run before writeSamples, and release stops and frees the
 * track.
 */
package tech.welridex.tuner.tuner.metronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
    private int sampleRate;

    private AudioTrack audioTrack;

    public AudioPlayer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void start() {
        // The buffer size argument is sampleRate in bytes; at 44100 that is 22050 16-bit samples,
        // half a second of audio.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleRate, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        // A released track reports an uninitialized state, so a track freed by release is replaced
        // with a fresh one before play.
        if (this.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            // recreate audiotrack
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleRate, AudioTrack.MODE_STREAM);
        }
        this.audioTrack.play();
    }

    public void writeSamples(byte[] samples) {
        audioTrack.write(samples, 0, samples.length);
    }

    public void release() {
        audioTrack.stop();
        audioTrack.release();
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }
}
