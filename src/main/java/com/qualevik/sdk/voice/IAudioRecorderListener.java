/*
 * Receives AudioRecorder's timeout, elapsed-seconds ticks, peak levels and caught exceptions.
 */
package com.qualevik.sdk.voice;

public interface IAudioRecorderListener {
    void onAudioStoppedOnTimeout();
    void onRecordingTimeTick(double timeOffset);
    void onLevelChanged(short level);
    void onError(Exception e);
}
