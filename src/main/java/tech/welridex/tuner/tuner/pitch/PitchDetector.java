/*
 * Records mono 16-bit microphone audio and runs a TarsosDSP MPM pitch estimator on it in a
 * separate thread, passing each estimate and its sound pressure level to a PitchListener. start()
 * tries sample rates in table order until an AudioRecord initializes, then builds the dispatcher
 * and thread; pause(), stop() and release() stop that dispatcher. Setup failures reach the
 * listener as codes 1 to 4 on the UI thread, which requires an Activity context.
 */
package tech.welridex.tuner.tuner.pitch;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.android.AndroidAudioInputStream;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

public class PitchDetector {
    // 常用采样率，按顺序逐个尝试
    private static int[] sampleRates = {22050, 11025, 8000, 16000, 44100, 32000};
    /**
     * Parallel to sampleRates: entry i sets the minimum record buffer for rate i to 1024 times the
     * scale, counted in 16-bit samples.
     */
    private static int[] bufferScales = {2, 1, 1, 2, 4, 4};
    protected Thread thread;
    AudioDispatcher dispatcher;
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private Context activity;
    private PitchListener listener;

    public PitchDetector(Context _activity, PitchListener _listener) {
        activity = _activity;
        listener = _listener;
    }

    private void startRecording() {
        AudioRecord audioRecord = null;
        int sampleRate = 22050;
        int rateOption = 0;
        int recBufferBytes = 0;
        int bufferScale = 1;
        int recSize = 1024;
        int state = 0;
        // Every path that moves on to the next rate bumps rateOption, so it always equals the
        // index of the current rate when bufferScales is read.
        for (int rate : sampleRates) {
            sampleRate = rate;
            // 创建缓冲区
            recBufferBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (recBufferBytes == AudioRecord.ERROR_BAD_VALUE) {
                rateOption++;
                continue;
            } else if (recBufferBytes == AudioRecord.ERROR) {
                ((Activity)activity).runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onError(1);
                    }
                });
                return;
            } else {
                // 如果创建了缓冲区
                bufferScale = bufferScales[rateOption];
                // 创建采样录制类
                recSize = Math.max(recBufferBytes, 1024 * bufferScale * 2);
                // Converts bytes to 16-bit samples. For example, at 22050 Hz the scale is 2, so a
                // minimum of 1780 bytes would give max(1780, 4096) / 2 = 2048 samples and a
                // 4096-byte record buffer.
                recSize /= 2;

                try {
                    audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, recSize * 2);
                } catch (Exception e) {
                    ((Activity)activity).runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onError(2);
                        }
                    });
                    return;
                }

                state = audioRecord.getState();
                if (state == AudioRecord.STATE_INITIALIZED) {
                    break;
                }
                audioRecord.release();
                rateOption++;
            }
        }

        // Reached only when the loop ran out of rates and the last one was rejected; this check
        // comes first, so that case reports code 3 rather than 4.
        if (recBufferBytes == AudioRecord.ERROR_BAD_VALUE) {
            ((Activity)activity).runOnUiThread(() -> {
                if (listener != null) {
                    listener.onError(3);
                }
            });
            return;
        }

        if (state != AudioRecord.STATE_INITIALIZED) {
            ((Activity)activity).runOnUiThread(() -> {
                if (listener != null) {
                    listener.onError(4);
                }
            });
            try {
                if (audioRecord != null) {
                    audioRecord.release();
                }
            } catch (Exception e) {
            }
            return;
        }

        // 16-bit, one channel, signed, little-endian, matching the PCM 16-bit mono record format.
        TarsosDSPAudioFormat tarsosDSPFormat = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        AndroidAudioInputStream audioStream = new AndroidAudioInputStream(audioRecord, tarsosDSPFormat);
        audioRecord.startRecording();

        // The same sample count sizes both the dispatcher blocks, with zero overlap, and the pitch
        // processor window.
        int bufferSize = recSize;

        // Create a new dispatcher
        dispatcher = new AudioDispatcher(
                audioStream,
                bufferSize,
                0);

        // 添加识别音高事件任务
        PitchDetectionHandler pdh = new PitchDetectionHandler() {
            // Runs on the dispatcher thread, not the UI thread, unlike the error callbacks.
            @Override
            public synchronized void handlePitch(PitchDetectionResult result, AudioEvent e) {
                if (listener != null) {
                    listener.onPitchDetected(result.getPitch(), e.getdBSPL());
                }
            }
        };

        // 在调度程序中包含音高检测过程
        dispatcher.addAudioProcessor(new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, sampleRate, bufferSize, pdh));
        // 开启一条新线程
        thread = new Thread(dispatcher, "Audio Dispatcher");
        thread.start();
    }

    /**
     * 暂停麦克风录音
     */
    public void pause() {
        // Reads the field once so a concurrent change cannot null it between the check and the
        // stop call.
        AudioDispatcher d = dispatcher;
        if (d != null) {
            d.stop();
        }
    }

    public void stop() {
        try {
            if (dispatcher != null) {
                dispatcher.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 开始麦克风录音
     */
    public void start() {
        startRecording();
    }

    /**
     * 释放资源
     */
    public void release() {
        try {
            if (dispatcher != null) {
                dispatcher.stop();
            }
        } catch (Exception e) {
        }

        Thread t;
        try {
            t = thread;
            // Clears the field, then spins with yield until the dispatcher thread exits, so the
            // caller blocks until audio processing has ended.
            thread = null;
            while (t != null && t.isAlive()) {
                Thread.yield();
            }
        } catch (Exception e) {
        }
    }

}
