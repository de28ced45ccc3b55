package tech.welridex.tuner.tuner.metronome;

/**
 * A beat marker recorded while the metronome plays.
 */
public class BeatMark {
    /**
     * Sequence number within one playLoop run; the first mark is 0.
     */
    public int index;
    public int position; // sample position in the output stream where this mark occurs
    public int accent;
}
