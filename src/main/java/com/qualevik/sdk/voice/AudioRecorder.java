/*
 * Captures mono 16-bit PCM from the microphone on a background thread and packs it into an
 * in-memory WAV file. start builds the AudioRecord and launches AudioRecorderThread, which copies
 * each read into the data list until the volatile recording flag is cleared; stop clears that flag
 * and joins the thread. With a listener, the AudioRecord's position callbacks report elapsed time
 * and can stop at a marker, and the thread reports peak levels. Call getWavData only after stop
 * returns, since the thread clears and fills the same list and byte count.
 */
package com.qualevik.sdk.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class AudioRecorder {
    private static short BITS_PER_SAMPLE = 16;
    private static short CHANNELS = 1;
    /**
     * Frames between position callbacks; at the default 16000 Hz this is 10 ms.
     */
    private static short NOTIFICATION_PERIOD = 160;

    /**
     * One array per successful read, each trimmed to the samples actually read; written by the
     * recording thread and read by getWavData.
     */
    private ArrayList<short[]> data;
    private int bufferSize;
    private volatile boolean recording;
    private AudioRecord recorder;
    /**
     * Wall-clock milliseconds, set once startRecording returns; every duration value is measured
     * from it in seconds.
     */
    private double startTime;
    private double duration;
    private int numberOfBytes;
    /**
     * Maximum length in seconds; -1, or any value not above zero, means no marker is set.
     */
    private int seconds;
    private Thread thread;
    private IAudioRecorderListener listener;
    private int sampleRate;

    public AudioRecorder() {
        this(null, 16000);
    }

    public AudioRecorder(int sampleRate) {
        this(null, sampleRate);
    }

    public AudioRecorder(IAudioRecorderListener listener) {
        this(listener, 16000);
    }

    public AudioRecorder(IAudioRecorderListener listener, int sampleRate) {
        this.recorder = null;
        this.recording = false;
        this.thread = null;
        this.seconds = -1;
        this.data = new ArrayList<>();
        this.numberOfBytes = 0;
        this.startTime = 0;
        this.duration = 0;
        this.sampleRate = sampleRate;
        this.listener = listener;
        Log.d(AudioRecorder.class.getName(), "Init: [sampleRate: " + sampleRate + " listener: " + listener +"]");
    }

    public void setMaxDuration(int seconds)
    {
        this.seconds = seconds;
    }

    public boolean start() {
        Log.d(AudioRecorder.class.getName(), "Start");
        // Set before the thread exists so its loop runs as soon as it starts; every failure path
        // below resets it to false.
        recording = true;
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            if (listener != null) {
                this.recorder.setRecordPositionUpdateListener(updateListener);
                this.recorder.setPositionNotificationPeriod(NOTIFICATION_PERIOD);

                if (seconds > 0) {
                    // The marker is in frames, so 5 seconds at 16000 Hz puts it at frame 80000,
                    // where onMarkerReached stops recording; it is only set when a listener
                    // exists.
                    this.recorder.setNotificationMarkerPosition(seconds * sampleRate);
                }
            }

            // An AudioRecord that failed to initialise is released and start returns false without
            // calling onError; only thrown exceptions reach the listener.
            if (this.recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                thread = new Thread(new AudioRecorderThread());
                thread.start();
                return true;
            }
            this.recorder.release();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            if (listener != null) {
                listener.onError(e);
            }
        }

        recording = false;
        return false;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public void stop() {
        if (!recording) {
            return;
        }

        // Clearing the flag ends the read loop; join then waits for the thread to finish its last
        // read and release the recorder.
        recording = false;

        try {
            if (thread != null) {
                thread.join();
            }
        }
        catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            if (listener != null) {
                listener.onError(e);
            }
        }

        thread = null;
    }

    public double getDuration() {
        // While still recording the elapsed time is recomputed; otherwise the last value stored by
        // the tick callback or the thread's finally block is returned.
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            duration = (System.currentTimeMillis() - startTime) / 1000.0;
        }
        return duration;
    }

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord audioRecord) {
            // Stops capture first, so isRecording is already false by the time
            // onAudioStoppedOnTimeout runs.
            stop();
            if (listener != null) {
                listener.onAudioStoppedOnTimeout();
            }
        }

        @Override
        public void onPeriodicNotification(AudioRecord audioRecord) {
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return;
            }
            // Each tick lengthens the notification period by another 160 frames: 160, then 320,
            // then 480.
            audioRecord.setPositionNotificationPeriod(audioRecord.getPositionNotificationPeriod() + NOTIFICATION_PERIOD);
            duration = (System.currentTimeMillis() - startTime) / 1000.0;
            if (listener != null) {
                listener.onRecordingTimeTick(duration);
            }
        }
    };

    public byte[] getWavData() {
        // No chunks were captured, so null is returned instead of a header-only file.
        if (data.size() <= 0) {
            return null;
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);

            //Write Wav Header
            dataStream.writeBytes("RIFF");                                                  //ChunkID
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence every
            // reverseBytes. ChunkSize adds the 36 header bytes after this field: one second at
            // 16000 Hz gives 32000 data bytes, so 32036 here and a 32044-byte result.
            dataStream.writeInt(Integer.reverseBytes(numberOfBytes + 36));                                  //ChunkSize
            dataStream.writeBytes("WAVE");                                                  //Format
            dataStream.writeBytes("fmt ");                                                  //Subchunk1ID
            dataStream.writeInt(Integer.reverseBytes(16));                                  //Subchunk1Size  (16 for PCM)
            dataStream.writeShort(Short.reverseBytes((short)1));                            //AudioFormat    (1 for PCM)
            dataStream.writeShort(Short.reverseBytes(CHANNELS));                            //NumChannels     (Mono or Streo)
            dataStream.writeInt(Integer.reverseBytes(sampleRate));                                         //SampleRate      (Hz)
            // At 16000 Hz mono 16-bit this is 16000 * 16 * 1 / 8 = 32000 bytes per second;
            // BlockAlign below works out to 2.
            dataStream.writeInt(Integer.reverseBytes(sampleRate * BITS_PER_SAMPLE * CHANNELS / 8));        //ByteRate = SampleRate * BitsPersample * NumChannels / 8
            dataStream.writeShort(Short.reverseBytes((short)(CHANNELS * BITS_PER_SAMPLE / 8)));//BlockAlign = NumChannels * BitsPerSample / 8
            dataStream.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));                                    //BitsPerSample   (8, 16, etc)
            dataStream.writeBytes("data");                                                  //Subchunk2ID
            dataStream.writeInt(Integer.reverseBytes(numberOfBytes));                                       //Subchunk2Size   (NumSamples * NumChannels * BitsPerSample / 8)

            //Write Wav Data
            for (int i = 0; i < data.size(); i++) {
                short[] array = data.get(i);
                for (int z = 0; z < array.length; z++) {
                    dataStream.writeShort(Short.reverseBytes(array[z]));
                }
            }

            dataStream.close();

            return stream.toByteArray();
        }
        catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            if (listener != null) {
                listener.onError(e);
            }
        }

        return null;
    }

    class AudioRecorderThread implements Runnable {
        @Override
        public void run() {
            // Reset at the start of every run, so a new recording discards the previous one's
            // samples.
            data.clear();
            numberOfBytes = 0;

            try {
                // Reused for every read, which is why each read is copied before being stored.
                short[] buffer = new short[bufferSize];
                short progress = -1;

                recorder.startRecording();
                startTime = System.currentTimeMillis();

                while (recording) {
                    // A zero or negative result stores nothing, and the loop reads again while
                    // recording stays true.
                    int size = recorder.read(buffer, 0, bufferSize);
                    if (size > 0) {
                        short[] copy = new short[size];
                        System.arraycopy(buffer, 0, copy, 0, size);

                        data.add(copy);
                        // Two bytes per 16-bit sample: a 1600-sample read adds 3200 bytes.
                        numberOfBytes += size * BITS_PER_SAMPLE / 8;

                        if (listener != null) {
                            short current = 0;
                            for (int i = 0; i < size; i++) {
                                if (Math.abs(buffer[i]) > current) {
                                    current = (short)Math.abs(buffer[i]);
                                }
                            }

                            // Only changes are reported; progress starts at -1, which no peak can
                            // equal, so the first non-empty read is always reported.
                            if (current != progress) {
                                listener.onLevelChanged(current);
                                progress = current;
                            }
                        }
                    }
                }

                recorder.release();
            }
            catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                if (listener != null) {
                    listener.onError(e);
                }
            }
            finally {
                // Runs on normal exit and after an exception, so getDuration has a final value
                // once the thread ends.
                duration = (System.currentTimeMillis() - startTime) / 1000.0;
                if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                    recorder.release();
                }
            }
        }
    }
}
