/*
 * Plays a looping click pattern: renderBeatSamples turns the current SampleGroup into one 16-bit
 * PCM buffer per pattern entry, and playLoop writes those buffers in turn to the AudioPlayer's
 * track. As it writes, playLoop appends BeatMark entries giving the sample position of each entry
 * whose t is 0, and adds a short silence whenever rounding drift builds up. setBpm and setPattern
 * only set needsRebuild; the loop picks the change up at a slot boundary. playLoop runs on the
 * calling thread until stop clears active and releases the player, so both bpm and pattern must be
 * set before it starts.
 */
package tech.welridex.tuner.tuner.metronome;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.welridex.tuner.tuner.model.Sample;
import tech.welridex.tuner.tuner.model.SampleGroup;

public class Metronome {

    //audio parms
    private AudioPlayer player;
    /**
     * Volatile because stop writes it while playLoop reads it in its loop.
     */
    private volatile boolean active = true;

    // clock parms
    private double bpm;
    private int beatsPerMeasure;
    private BeatListener listener;
    private double latency;
    private double volume;

    /**
     * playLoop appends marks here; the synchronized wrapper locks each call on the list.
     */
    public List<BeatMark> beatMarks = Collections.synchronizedList(new ArrayList<>());
    private int markCount = 0;

    private int tickCount = 0;

    private SampleGroup pattern = null;
    /**
     * rebuildMode 0 (from setBpm) re-renders at the next slot; 1 (from setPattern) waits for a
     * safe point in the pattern, see playLoop.
     */
    private volatile boolean needsRebuild = true;
    private int rebuildMode = 0;

    /**
     * One buffer per pattern entry, each exactly 2 * beatSampleCount bytes long.
     */
    private List<byte[]> beatBuffers = new ArrayList<byte[]>();

    private SampleGroup activePattern = null;

    /**
     * sampleCursor adds the exact fractional slot length, wholeSampleCursor the samples actually
     * written; their gap is the drift corrected in playLoop.
     */
    double sampleCursor = 0;
    int wholeSampleCursor = 0;
    double beatSamples;
    int beatSampleCount;

    /**
     * Empty until the first render, which makes it 400 bytes, that is 200 samples, matching the
     * drift threshold.
     */
    private byte[] silence = new byte[0];

    public Metronome() {
        player = new AudioPlayer(44100);
        player.start();
    }

    public Metronome(AudioPlayer player) {
        this.player = player;
        // Passing the player's own track back lets setAudioTrack recreate it if stop had released
        // it, and starts playback.
        this.player.setAudioTrack(player.getAudioTrack());
    }

    private void renderBeatSamples() {
        // Cleared before rendering, so a setter called during the render requests another one. A
        // render that throws is not retried until a setter requests one.
        needsRebuild = false;
        try {
            byte tempBuf[];
            byte sample[];

            // Snapshot of pattern, so a later setPattern leaves the buffers being played alone
            // until the next rebuild.
            activePattern = pattern;

            // Samples per slot at 44100 Hz: for bpm 130 and sc 1, 60 / 130 * 44100 is about
            // 20353.85, so beatSampleCount is 20353.
            beatSamples = 60. / bpm / activePattern.sc.intValue() * 44100.;
            beatSampleCount = (int) beatSamples;

            silence = new byte[400];

            if (beatSamples - beatSampleCount < 0.) Log.e("critical error", "this should not happened");

            // The whole pattern is rendered into one zeroed buffer; entry i owns the bytes from i
            // * 2 * beatSampleCount.
            tempBuf = new byte[activePattern.bl.size() * 2 * beatSampleCount];
            beatBuffers.clear();
            for (int i = 0; i < activePattern.bl.size(); i++) {
                Sample s = activePattern.bl.get(i);

                sample = new byte[2];
                // s.l picks the High (3), Mid (2) or Low (1) clip and s.at picks the Digital,
                // Digital2, Drum or Clav set; 0 or an unmatched value keeps a silent 2-byte
                // sample.
                switch (s.l) {
                    case 3:
                        switch (s.at) {
                            case 0:
                                sample = SoundBank.beatDigitalHigh;
                                break;
                            case 1:
                                sample = SoundBank.beatDigital2High;
                                break;
                            case 2:
                                sample = SoundBank.beatDrumHigh;
                                break;
                            case 3:
                                sample = SoundBank.beatClavHigh;
                                break;
                        }
                        break;
                    case 2:
                        switch (s.at) {
                            case 0:
                                sample = SoundBank.beatDigitalMid;
                                break;
                            case 1:
                                sample = SoundBank.beatDigital2Mid;
                                break;
                            case 2:
                                sample = SoundBank.beatDrumMid;
                                break;
                            case 3:
                                sample = SoundBank.beatClavMid;
                                break;
                        }
                        break;
                    case 1:
                        switch (s.at) {
                            case 0:
                                sample = SoundBank.beatDigitalLow;
                                break;
                            case 1:
                                sample = SoundBank.beatDigital2Low;
                                break;
                            case 2:
                                sample = SoundBank.beatDrumLow;
                                break;
                            case 3:
                                sample = SoundBank.beatClavLow;
                                break;
                        }
                        break;
                    case 0:
                        sample = new byte[2];
                        break;
                }
                int bufOffset = i * 2 * beatSampleCount;
                // A clip longer than its slot runs on into the next entries' bytes, which those
                // entries then mix into, so tails overlap; only the end of the whole buffer cuts a
                // clip off.
                for (int j = 0; j + 1 < sample.length; j += 2) {
                    if (bufOffset + j < tempBuf.length) {
                        // Little-endian 16-bit samples are summed and clamped to -32768..32767.
                        int value = (short) ((tempBuf[bufOffset + j + 1] << 8) | (tempBuf[bufOffset + j] & 0xff))
                                + (short) ((sample[j + 1] << 8) | (sample[j] & 0xff));
                        if (value > 32767) value = 32767;
                        else if (value < -32768) value = -32768;
                        tempBuf[bufOffset + j] = (byte) value;
                        tempBuf[bufOffset + j + 1] = (byte) (value >> 8);
                    }
                }
                // Each slot is copied out after its own clip is mixed but before later entries mix
                // into its region.
                byte nextSample[] = new byte[2 * beatSampleCount];
                System.arraycopy(tempBuf, bufOffset, nextSample, 0, 2 * beatSampleCount);
                beatBuffers.add(nextSample);
            }
        } catch (Exception e) {
        }
    }

    public void onTick() {
        tickCount++;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setBeatsPerMeasure(int beatsPerMeasure) {
        this.beatsPerMeasure = beatsPerMeasure;
    }

    public void setListener(BeatListener listener) {
        this.listener = listener;
    }

    public void setPattern(SampleGroup pattern) {
        this.pattern = pattern;
        needsRebuild = true;
        rebuildMode = 1;
    }

    /**
     * The copy shares this metronome's AudioPlayer, so a running original is stopped first; the
     * copy's constructor starts that player's track playing again.
     */
    public Metronome copy() {
        if (active) stop();
        Metronome m = new Metronome(getPlayer());
        m.setLatency(getLatency());
        m.setVolume(getVolume());
        m.setBpm(getBpm());
        m.setBeatsPerMeasure(getBeatsPerMeasure());
        m.setListener(getListener());
        m.setPattern(getPattern());
        return m;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
        needsRebuild = true;
        rebuildMode = 0;
    }

    public AudioPlayer getPlayer() {
        return player;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public int getBeatsPerMeasure() {
        return beatsPerMeasure;
    }

    public int getTickCount() {
        return tickCount;
    }

    public double getVolume() {
        return volume;
    }

    public double getBpm() {
        return bpm;
    }

    public SampleGroup getPattern() {
        return pattern;
    }

    public BeatListener getListener() {
        return listener;
    }

    public double getLatency() {
        return latency;
    }

    public boolean isActive() {
        return active;
    }

    public void playLoop() {
        // Counters restart at zero, so BeatMark positions count from the first sample this loop
        // writes.
        markCount = 0;
        sampleCursor = 0;
        wholeSampleCursor = 0;

        // The first slot always gets mark 0 at position 0 with accent 1, whatever the pattern
        // says.
        BeatMark nextBeatMark = new BeatMark();
        nextBeatMark.index = markCount;
        nextBeatMark.position = 0;
        nextBeatMark.accent = 1;
        beatMarks.add(nextBeatMark);

        // Drops any audio still queued on the track so the written stream starts aligned with the
        // marks.
        this.player.getAudioTrack().flush();

        int i = 0;
        int stamp = 0;

        while (true) {
            if (needsRebuild) {
                try {
                    // A pattern change re-renders at once if nothing is rendered yet, at the end
                    // of the pattern (restarting at 0), or on an entry whose t is 0; otherwise
                    // needsRebuild stays set and is tried again next slot.
                    if (rebuildMode == 1) {
                        if (activePattern == null) {
                            renderBeatSamples();
                        } else {
                            if (i >= activePattern.bl.size()) {
                                renderBeatSamples();
                                i = 0;
                            } else {
                                if (activePattern.bl.get(i).t == 0) {
                                    // Snaps back to the start of the current group: with sc 4 and
                                    // i 6, subIndex is 1 and i becomes 4.
                                    int subIndex = i / activePattern.sc;
                                    renderBeatSamples();
                                    i = subIndex * activePattern.sc;
                                }
                            }
                        }
                    } else {
                        renderBeatSamples();
                    }
                } catch (Exception e) {
                }
            }

            // Wraps to the start after the last entry, and also when a new render has fewer
            // entries than i.
            if (i >= activePattern.bl.size()) {
                i = 0;
            }

            // stamp becomes the sample position just after this slot, which is where the next
            // entry begins.
            stamp += beatBuffers.get(i).length / 2; // convert byte count to sample count

            int next = i + 1;
            int r = next;
            if (r >= activePattern.bl.size()) {
                r = 0;
            }

            // The mark is for the following entry r, wrapping to 0 at the end, so it is recorded
            // before this slot is written.
            if (activePattern.bl.get(r).t == 0) {

                nextBeatMark = new BeatMark();
                nextBeatMark.index = markCount + 1;
                nextBeatMark.position = stamp;
                nextBeatMark.accent = activePattern.bl.get(r).bn;
                beatMarks.add(nextBeatMark);
                markCount++;
            }
            // In streaming mode AudioTrack.write blocks until the data is queued, which paces the
            // loop to playback speed.
            this.player.writeSamples(beatBuffers.get(i));

            sampleCursor += beatSamples;
            wholeSampleCursor += beatSampleCount;
            // insert a short silence once the accumulated fractional drift reaches 200 samples
            if (sampleCursor - wholeSampleCursor >= 200.0) {
                wholeSampleCursor += 200;
                stamp += silence.length / 2;
                this.player.writeSamples(silence);
            }

            // active is checked only after a slot is written, so stop takes effect at the end of
            // the current slot.
            if (!active) break;
            i = next;
        }
    }

    public Boolean runPlayback() {
        playLoop();
        return true;
    }

    /**
     * needsRebuild is set so the next playLoop re-renders; releasing the player ends output and
     * leaves its track for setAudioTrack to recreate.
     */
    public void stop() {
        active = false;
        needsRebuild = true;
        player.release();
    }
}
