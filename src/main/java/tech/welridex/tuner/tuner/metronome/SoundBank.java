/*
 * Holds twelve PCM click clips, high, mid and low for each of four sounds, as static byte arrays
 * read from WAV assets. Metronome's renderBeatSamples copies from these fields, so loadSounds must
 * run before a pattern is rendered.
 */
package tech.welridex.tuner.tuner.metronome;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SoundBank {

    public static byte[] beatDigitalHigh;

    public static byte[] beatDigital2High;

    public static byte[] beatDrumHigh;

    public static byte[] beatClavHigh;

    public static byte[] beatDigitalMid;

    public static byte[] beatDigital2Mid;

    public static byte[] beatDrumMid;

    public static byte[] beatClavMid;

    public static byte[] beatDigitalLow;

    public static byte[] beatDigital2Low;

    public static byte[] beatDrumLow;

    public static byte[] beatClavLow;

    /**
     * Each field gets null if its asset cannot be read; the other clips are still loaded.
     */
    public static void loadSounds(Context context) {
        beatDigital2High = readAsset(context, "sound/beat_digital_2_high.wav");
        beatDigital2Mid = readAsset(context, "sound/beat_digital_2_mid.wav");
        beatDigital2Low = readAsset(context, "sound/beat_digital_2_low.wav");

        beatDigitalHigh = readAsset(context, "sound/beat_digital_high.wav");
        beatDigitalMid = readAsset(context, "sound/beat_digital_mid.wav");
        beatDigitalLow = readAsset(context, "sound/beat_digital_low.wav");

        beatDrumHigh = readAsset(context, "sound/beat_drum_high.wav");
        beatDrumMid = readAsset(context, "sound/beat_drum_mid.wav");
        beatDrumLow = readAsset(context, "sound/beat_drum_low.wav");

        beatClavHigh = readAsset(context, "sound/beat_clav_high.wav");
        beatClavMid = readAsset(context, "sound/beat_clav_mid.wav");
        beatClavLow = readAsset(context, "sound/beat_clav_low.wav");
    }

    /**
     * Read sound samples from asset
     *
     * @param context the context to get the assets
     * @param file    sample file name
     * @return bytes of the sound, or null if reading failed
     */
    private static byte[] readAsset(Context context, String file) {
        // Returns the raw bytes after the header as one array, read through a stream that is
        // closed in finally on both success and failure.
        InputStream in = null;
        try {
            in = context.getAssets().open(file);

            // skip the 44-byte WAV header
            in.skip(0x2c);

            List<byte[]> buffers = new ArrayList<>();
            // The 4096-byte buffer is reused, so each read is copied into its own chunk before the
            // next read overwrites it.
            byte[] buf = new byte[4096];

            int total = 0;
            int read;
            while ((read = in.read(buf)) != -1) {
                byte[] chunk = new byte[read];
                System.arraycopy(buf, 0, chunk, 0, read);
                buffers.add(chunk);
                total += read;
            }

            // Joins the chunks in read order; total equals the sum of chunk lengths, so the array
            // fills exactly.
            byte[] data = new byte[total];
            int offset = 0;
            for (byte[] buffer : buffers) {
                System.arraycopy(buffer, 0, data, offset, buffer.length);
                offset += buffer.length;
            }

            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after an IOException, whose stack trace has already been printed.
        return null;
    }
}
