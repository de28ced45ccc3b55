package tech.welridex.tuner.tuner.metronome;

/**
 * Listener held by a Metronome.
 */
public interface BeatListener {
}
