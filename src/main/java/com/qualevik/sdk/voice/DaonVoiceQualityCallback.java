/*
 * Receives validateAudioQuality's outcome; result is null for parameter errors.
 */
package com.qualevik.sdk.voice;

import java.util.HashMap;

public interface DaonVoiceQualityCallback {
    void qualityComplete(HashMap<String,Double> result, int error, String message);
}
