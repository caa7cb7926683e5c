/*
 * Exercises AudioRecorder against the ToneMicrophone stub under Robolectric. One test lets a take
 * run into its one-second limit and checks the listener callbacks, the WAV header and every
 * sample. The other stops two takes by hand and checks that the second take replaces the first.
 * The listener object records each callback into the test's fields, which the assertions read once
 * the recording loop has ended, and header() decodes the 44-byte little-endian WAV header for both
 * tests.
 */
package com.qualevik.sdk.voice

import android.os.Looper.getMainLooper
import com.qualevik.stubs.ToneMicrophone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    /**
     * Filled only by the listener below; JUnit builds a new test instance for each test, so every
     * test starts with empty lists.
     */
    private val ticks = mutableListOf<Double>()
    private val levels = mutableListOf<Short>()
    private var timedOut = false
    private val errors = mutableListOf<Exception>()
    private val listener = object : IAudioRecorderListener {
        override fun onAudioStoppedOnTimeout() { timedOut = true }
        override fun onRecordingTimeTick(timeOffset: Double) { ticks += timeOffset }
        override fun onLevelChanged(level: Short) { levels += level }
        override fun onError(e: Exception) { errors += e }
    }

    /**
     * Checks a mono 16-bit PCM header for the given rate, taking everything after byte 44 as the
     * data chunk. For example, rate 16000 gives a byte rate of 32000 and block align 2, and 32000
     * data bytes give a RIFF size of 32036.
     */
    private fun header(wav: ByteArray, rate: Int) {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val dataBytes = wav.size - 44
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(dataBytes + 36, b.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // These are fmt size 16, format 1, one channel, rate, byte rate, block align and bits per
        // sample, read from offsets 16 to 34 and mapped to Int so that shorts and ints compare
        // equal.
        assertEquals(listOf(16, 1, 1, rate, rate * 2, 2, 16),
            listOf(b.getInt(16), b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28), b.getShort(32), b.getShort(34)).map { it.toInt() })
        assertEquals("data", String(wav, 36, 4))
        assertEquals(dataBytes, b.getInt(40))
    }

    @Test
    fun recordsToneUntilMaxDurationWithLevelsAndTicks() {
        ToneMicrophone.setAmplitude(8000.0)
        val recorder = AudioRecorder(listener)
        // No take has run yet, so there is no WAV data.
        assertNull(recorder.wavData)
        recorder.setMaxDuration(1)
        assertTrue(recorder.start())
        assertTrue(recorder.isRecording)
        var waited = 0
        // The bound of 500 polls of 10 ms, about 5 s, stops a recorder that never times out from
        // hanging the test.
        while (recorder.isRecording && waited++ < 500) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle() // the host's clock stands still
        }
        assertEquals(emptyList<Exception>(), errors)
        assertTrue(timedOut)
        assertFalse(recorder.isRecording)
        assertTrue(ticks.size > 3) // a tick each notification period, not each of the 3 reads
        // The loudest reported level must lie within 100 of the 8000 amplitude set above.
        assertTrue(levels.max() in 7900..8000)

        val wav = recorder.wavData
        header(wav, 16000)
        // Mono 16-bit audio at 16000 Hz is 32000 bytes a second, so 32000 data bytes make one
        // second.
        val seconds = (wav.size - 44) / 32000.0
        assertTrue(seconds in 1.0..1.5) // 1 s, and the read under way when the marker came
        assertTrue(recorder.duration in seconds..seconds + 1)
        val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Each sample must equal the stub's tone at the same index, so nothing may be dropped,
        // reordered or scaled between the microphone and the WAV.
        for (i in 0 until samples.limit()) assertEquals(ToneMicrophone.sample(i.toLong(), 16000, 8000.0), samples.get(i))
    }

    @Test
    fun stopEndsRecordingAndNextTakeReplacesTheLast() {
        ToneMicrophone.setAmplitude(8000.0)
        // This recorder is built with a rate of 8000 and no listener; the header check below
        // expects 8000 Hz.
        val recorder = AudioRecorder(8000)
        assertTrue(recorder.start())
        // This take runs about 2 s, much longer than the 0.6 s of the second take, so the size
        // comparison at the end can tell the two apart.
        Thread.sleep(2000)
        recorder.stop()
        assertFalse(recorder.isRecording)
        val first = recorder.wavData
        header(first, 8000)

        // This is a second start on the same recorder, and its wavData must hold only the new,
        // shorter take.
        assertTrue(recorder.start())
        Thread.sleep(600)
        recorder.stop()
        val second = recorder.wavData
        header(second, 8000)
        assertTrue(second.size < first.size)
    }
}
