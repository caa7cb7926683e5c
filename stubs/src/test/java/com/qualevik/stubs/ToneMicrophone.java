/*
 * Stand-in for the device's microphone and audio driver under Robolectric: a shadow of AudioRecord
 * (in place of Robolectric's ShadowAudioRecord, listed in robolectric.properties). Each AudioRecord
 * reads, in real time, a 440 Hz tone that sounds 0.4 s and pauses 0.2 s like words, clipped to 16
 * bits, and gets the driver's position events from the notification period and marker position
 * it was given: a new position each time another period of frames has been read, and the marker
 * once that many frames (if above 0) have been read.
 */
package com.qualevik.stubs;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioRecord.class)
public class ToneMicrophone {
    private static final int NATIVE_EVENT_MARKER = 2;
    private static final int NATIVE_EVENT_NEW_POS = 3;

    private static volatile double amplitude;

    @RealObject
    private AudioRecord record;
    private long framesRead;
    private int markerFrames;
    private int periodFrames;
    private long nextPosition;

    /** The amplitude of the tone that records read from now on. */
    public static void setAmplitude(double value) {
        amplitude = value;
    }

    /** The tone's sample at the given frame; amplitudes past 32767 clip. */
    public static short sample(long frame, int sampleRate, double amplitude) {
        double t = (double) frame / sampleRate;
        double value = t % 0.6 < 0.4 ? amplitude * Math.sin(2 * Math.PI * 440 * t) : 0;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    /** A quarter second of 16-bit frames, in bytes. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // audioFormat is ignored, so every format is sized as 16-bit samples.
        return sampleRate / 4 * channelCount * 2;
    }

    @Implementation
    protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking) {
        int rate = record.getSampleRate();
        try {
            // The blocking flag is ignored. Every read waits for the whole size and returns it in
            // full, unlike a non-blocking platform read, which may return fewer.
            Thread.sleep(size * 1000L / rate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = sample(framesRead++, rate, amplitude);
            }
            for (; periodFrames > 0 && framesRead >= nextPosition; nextPosition += periodFrames) {
                post(NATIVE_EVENT_NEW_POS);
            }
            if (markerFrames > 0 && framesRead >= markerFrames && framesRead - size < markerFrames) {
                post(NATIVE_EVENT_MARKER);
            }
        }
        return size;
    }

    @Implementation
    protected synchronized int native_set_marker_pos(int marker) {
        markerFrames = marker;
        return AudioRecord.SUCCESS;
    }

    /** As the driver does, the next position event comes one period after the frames read so far. */
    @Implementation
    protected synchronized int native_set_pos_update_period(int updatePeriod) {
        periodFrames = updatePeriod;
        nextPosition = framesRead + updatePeriod;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected synchronized int native_get_pos_update_period() {
        return periodFrames;
    }

    private void post(int event) {
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)),
                ClassParameter.from(int.class, event), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }
}
