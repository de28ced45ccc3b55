/*
 * Receives PitchDetector's pitch estimates in hertz with their level, and error codes.
 */
package tech.welridex.tuner.tuner.pitch;

/**
 * 音高监听事件
 */
public interface PitchListener {
    /**
     * 每当检测到音高就触发的事件
     */
    void onPitchDetected(double pitchInHz, double dbspl);

    void onError(int code);
}
