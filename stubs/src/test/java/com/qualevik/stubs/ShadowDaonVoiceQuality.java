/*
 * Stand-in for the native libraries sndfile and DaonVoiceQuality, which no registry serves: a
 * Robolectric shadow of DaonVoiceQuality's four native methods. It reads the 16-bit mono PCM WAV
 * it is given and measures it in 20 ms frames: signal level (dBFS of the loud frames), voice
 * activity level (dB from the quiet frames to the loud ones), duration of the active frames, and
 * loudness (percent of samples at full scale), each against its threshold: the default or the
 * override passed in. Text validation needs speech models that do not exist here, so it reports
 * the unknown utterance model. Phrase text comes from a small table. A WAV at another rate than
 * the frequency checked fails as a frequency mismatch (FAILED_MULTIPLE_FREQUENCIES).
 */
package com.qualevik.stubs;

import com.qualevik.sdk.voice.DaonVoiceBase;
import com.qualevik.sdk.voice.DaonVoiceException;
import com.qualevik.sdk.voice.DaonVoiceQuality;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DaonVoiceQuality.class)
public class ShadowDaonVoiceQuality {
    public static final double DEFAULT_MIN_SIGNAL_LEVEL = -35;
    public static final double DEFAULT_MIN_VOICE_ACTIVITY_LEVEL = 15;
    public static final double DEFAULT_MIN_DURATION = 1.0;
    public static final double DEFAULT_MAX_LOUDNESS = 1.0;

    private static final Map<List<Object>, String> PHRASES = Map.of(
            List.of("EnUs", "P101", 16000), "Every morning I walk along the quiet river",
            List.of("EnUs", "P101", 8000), "Every morning I walk along the quiet river",
            List.of("EnUs", "P102", 16000), "Seven green boats sail past the old harbour");

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Set<Long> openHandles = ConcurrentHashMap.newKeySet();

    @Implementation
    protected long initialise(Object omgr, Object olist, String preferencesFileName) {
        long handle = lastHandle.incrementAndGet();
        openHandles.add(handle);
        return handle;
    }

    @Implementation
    protected void close(long handle) {
        openHandles.remove(handle);
    }

    @Implementation
    protected String phraseText(long handle, String language, String phraseId, int frequency) throws DaonVoiceException {
        if (!openHandles.contains(handle)) {
            throw new DaonVoiceException(DaonVoiceBase.ERROR_NOT_INITIALIZED, "Not initialised");
        }
        String text = (language == null || phraseId == null) ? null : PHRASES.get(List.of(language, phraseId, frequency));
        if (text == null) {
            throw new DaonVoiceException(DaonVoiceBase.ERROR_INCORRECT_PARAMETERS,
                    "No phrase " + language + "/" + phraseId + "/" + frequency);
        }
        return text;
    }

    @Implementation
    protected HashMap<String, Double> quality(long handle, byte[] audio, boolean quality, String language,
            String phraseId, int frequency, HashMap<String, Double> params, StringBuffer errMsg) {
        if (!openHandles.contains(handle)) {
            errMsg.append("Not initialised");
            return null;
        }
        HashMap<String, Double> result = new HashMap<>();
        int code = quality ? measure(audio, frequency, params, result, errMsg) : DaonVoiceBase.RESULT_PASS;
        if (code == DaonVoiceBase.RESULT_PASS && language != null) {
            code = DaonVoiceBase.FAILED_UNKNOWN_UTTERANCE_MODEL;
            errMsg.append("No utterance model for " + language + "/" + phraseId + "/" + frequency);
        }
        result.put(DaonVoiceBase.RESULT_CODE, (double) code);
        return result;
    }

    private static int measure(byte[] wav, int frequency, Map<String, Double> params, Map<String, Double> result, StringBuffer errMsg) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !tag(wav, 0).equals("RIFF") || !tag(wav, 8).equals("WAVE")) {
            errMsg.append("Not a WAV file");
            return DaonVoiceBase.FAILED_FILE_IS_CORRUPTED;
        }
        int format = -1, channels = 0, rate = 0, bits = 0, data = -1, length = 0;
        for (int pos = 12; pos + 8 <= wav.length; ) {
            int size = b.getInt(pos + 4);
            if (size < 0) break;
            if (tag(wav, pos).equals("fmt ") && pos + 24 <= wav.length) {
                format = b.getShort(pos + 8);
                channels = b.getShort(pos + 10);
                rate = b.getInt(pos + 12);
                bits = b.getShort(pos + 22);
            } else if (tag(wav, pos).equals("data")) {
                data = pos + 8;
                length = Math.min(size, wav.length - data);
            }
            pos += 8 + size + (size & 1);
        }
        if (format == -1 || data == -1) {
            errMsg.append("WAV file has no format or data chunk");
            return DaonVoiceBase.FAILED_FILE_IS_CORRUPTED;
        }
        if (format != 1 || channels != 1 || bits != 16 || (rate != 8000 && rate != 16000)) {
            errMsg.append("Unsupported format: " + format + ", " + channels + " channel(s), " + bits + " bits, " + rate + " Hz");
            return DaonVoiceBase.FAILED_UNSUPPORTED_FORMAT;
        }
        if (rate != frequency) {
            errMsg.append("Audio at " + rate + " Hz, checked at " + frequency + " Hz");
            return DaonVoiceBase.FAILED_MULTIPLE_FREQUENCIES;
        }
        int samples = length / 2, frame = rate / 50;
        if (samples == 0) {
            errMsg.append("No samples");
            return DaonVoiceBase.FAILED_FILE_IS_EMPTY;
        }

        double[] energy = new double[(samples + frame - 1) / frame];
        int clipped = 0;
        for (int f = 0; f < energy.length; f++) {
            int end = Math.min(samples, (f + 1) * frame);
            double sum = 0;
            for (int i = f * frame; i < end; i++) {
                short s = b.getShort(data + 2 * i);
                sum += (double) s * s;
                if (s == Short.MAX_VALUE || s == Short.MIN_VALUE) clipped++;
            }
            energy[f] = 10 * Math.log10(sum / (end - f * frame) / (32768.0 * 32768.0) + 1e-10);
        }
        double[] sorted = energy.clone();
        Arrays.sort(sorted);
        double floor = sorted[(int) (0.1 * (sorted.length - 1))];
        double signal = sorted[(int) (0.9 * (sorted.length - 1))];
        int active = 0;
        for (double e : energy) {
            if (e > (signal + floor) / 2) active++;
        }
        double activity = signal - floor;
        double duration = (double) active * frame / rate;
        double loudness = 100.0 * clipped / samples;

        double minSignal = params.getOrDefault(DaonVoiceBase.MIN_SIGNAL_LEVEL_THRESHOLD, DEFAULT_MIN_SIGNAL_LEVEL);
        double minActivity = params.getOrDefault(DaonVoiceBase.MIN_VOICE_ACTIVITY_LEVEL_THRESHOLD, DEFAULT_MIN_VOICE_ACTIVITY_LEVEL);
        double minDuration = params.getOrDefault(DaonVoiceBase.MIN_DURATION_THRESHOLD, DEFAULT_MIN_DURATION);
        double maxLoudness = params.getOrDefault(DaonVoiceBase.MAX_LOUDNESS_THRESHOLD, DEFAULT_MAX_LOUDNESS);
        result.put(DaonVoiceBase.RESULT_SIGNAL_LEVEL, signal);
        result.put(DaonVoiceBase.RESULT_VOICE_ACTIVITY_LEVEL, activity);
        result.put(DaonVoiceBase.RESULT_DURATION, duration);
        result.put(DaonVoiceBase.RESULT_LOUDNESS, loudness);
        result.put(DaonVoiceBase.RESULT_SIGNAL_LEVEL_MIN, minSignal);
        result.put(DaonVoiceBase.RESULT_VOICE_ACTIVITY_LEVEL_MIN, minActivity);
        result.put(DaonVoiceBase.RESULT_DURATION_MIN, minDuration);
        result.put(DaonVoiceBase.RESULT_LOUDNESS_MAX, maxLoudness);

        if (loudness > maxLoudness) {
            errMsg.append(String.format(Locale.ROOT, "Loudness %.2f%% above %.2f%%", loudness, maxLoudness));
            return DaonVoiceBase.FAILED_TOO_LOUD;
        }
        if (signal < minSignal) {
            errMsg.append(String.format(Locale.ROOT, "Signal level %.1f dB below %.1f dB", signal, minSignal));
            return DaonVoiceBase.FAILED_TOO_SOFT;
        }
        if (activity < minActivity) {
            errMsg.append(String.format(Locale.ROOT, "Voice activity level %.1f dB below %.1f dB", activity, minActivity));
            return DaonVoiceBase.FAILED_TOO_NOISY;
        }
        if (duration < minDuration) {
            errMsg.append(String.format(Locale.ROOT, "Speech of %.2f s shorter than %.2f s", duration, minDuration));
            return DaonVoiceBase.FAILED_UTTERANCE_TOO_SHORT;
        }
        return DaonVoiceBase.RESULT_PASS;
    }

    private static String tag(byte[] wav, int pos) {
        return new String(wav, pos, 4, StandardCharsets.US_ASCII);
    }
}
