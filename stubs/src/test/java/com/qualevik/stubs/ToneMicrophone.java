/*
 * Stand-in for the device's microphone and audio driver under Robolectric, given to
 * ShadowAudioRecord as its source provider. Each AudioRecord reads, in real time, a 440 Hz tone
 * that sounds 0.4 s and pauses 0.2 s like words, clipped to 16 bits, and gets the driver's
 * position events: a new position after each read, and the marker once markerFrames frames (if
 * above 0) have been read.
 */
package com.qualevik.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private static final int NATIVE_EVENT_MARKER = 2;
    private static final int NATIVE_EVENT_NEW_POS = 3;

    private final double amplitude;
    private final int markerFrames;
    private final Map<AudioRecord, long[]> framesRead = Collections.synchronizedMap(new WeakHashMap<>());

    public ToneMicrophone(double amplitude, int markerFrames) {
        this.amplitude = amplitude;
        this.markerFrames = markerFrames;
    }

    /** The tone's sample at the given frame; amplitudes past 32767 clip. */
    public static short sample(long frame, int sampleRate, double amplitude) {
        double t = (double) frame / sampleRate;
        double value = t % 0.6 < 0.4 ? amplitude * Math.sin(2 * Math.PI * 440 * t) : 0;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        // ShadowAudioRecord asks for the source at each read: the frame count is kept per record.
        long[] frames = framesRead.computeIfAbsent(record, r -> new long[1]);
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = sample(frames[0]++, rate, amplitude);
                }
                try {
                    Thread.sleep(size * 1000L / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                post(record, NATIVE_EVENT_NEW_POS);
                if (markerFrames > 0 && frames[0] >= markerFrames && frames[0] - size < markerFrames) {
                    post(record, NATIVE_EVENT_MARKER);
                }
                return size;
            }
        };
    }

    private static void post(AudioRecord record, int event) {
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)),
                ClassParameter.from(int.class, event), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }
}
