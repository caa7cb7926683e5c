/*
 * Tests DaonVoiceQuality.validateAudioQuality with WAV files built in memory from a ToneMicrophone
 * tone, at a chosen length, amplitude and sample rate, with optional seeded noise. check() starts
 * a validation, then polls while idling the main looper until the callback stores its triple. Each
 * test can then read the result map, error code and message in order. The tests cover a pass with
 * its measurements and thresholds, parameter rejections, each failure code, custom thresholds and
 * the phrase text table, and they expect close() to make later calls fail.
 */
package com.qualevik.sdk.voice

import android.os.Looper
import com.qualevik.sdk.voice.DaonVoiceBase.*
import com.qualevik.stubs.ToneMicrophone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DaonVoiceQualityTest {
    /**
     * JUnit builds a fresh instance for each test, so setters used in one test don't carry into
     * the next. The expected message in resultCodesFollowTheRules shows that the defaults are
     * language EnUs and phrase P101.
     */
    private val voice = DaonVoiceQuality(RuntimeEnvironment.getApplication(), null, null)
    /**
     * The callback sets this to whether it ran on the main looper's thread.
     */
    private var onMain = false

    /**
     * Builds a 44-byte-header mono 16-bit PCM WAV with n = seconds × rate samples; for example,
     * 1.8 s at 16000 Hz gives 28800 samples and 57600 data bytes. The noise is uniform within
     * ±noise from a Random seeded with 1, so identical arguments give identical bytes.
     */
    private fun wav(seconds: Double, amplitude: Double, rate: Int = 16000, noise: Double = 0.0): ByteArray {
        val n = (seconds * rate).toInt()
        val random = Random(1)
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(2 * rate).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        for (i in 0 until n) {
            val s = ToneMicrophone.sample(i.toLong(), rate, amplitude) + noise * random.nextDouble(-1.0, 1.0)
            // coerceIn clamps the sum to the 16-bit range before toShort(), so a noisy sample
            // beyond the limits clips instead of wrapping around.
            b.putShort(s.toInt().coerceIn(-32768, 32767).toShort())
        }
        return b.array()
    }

    /**
     * Runs one validation and returns the result map, error code and message, or null if no
     * callback came. With wait false it returns straight after the call, so it sees only a
     * callback made inside validateAudioQuality itself. Otherwise it polls up to 1000 times at 5
     * ms, idling the main looper each time so that a callback posted there runs.
     */
    private fun check(audio: ByteArray?, wait: Boolean = true): Triple<HashMap<String, Double>?, Int, String?>? {
        var done: Triple<HashMap<String, Double>?, Int, String?>? = null
        voice.validateAudioQuality(audio) { result, error, message ->
            onMain = Looper.myLooper() == Looper.getMainLooper()
            done = Triple(result, error, message)
        }
        var waited = 0
        while (wait && done == null && waited++ < 1000) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return done
    }

    /**
     * Returns just the error code, and throws a NullPointerException if no callback arrived within
     * the polling limit.
     */
    private fun code(audio: ByteArray) = check(audio)!!.second

    @Test
    fun passesSpokenToneWithMeasurementsAndThresholdsOnMainLooper() {
        val (result, error, message) = check(wav(1.8, 8000.0))!!
        assertEquals(RESULT_PASS, error)
        assertNull(message)
        assertTrue(onMain)
        assertEquals(0.0, result!![RESULT_CODE])
        // The test expects 1.2 s ± 0.05 here, although the file holds 1.8 s of tone.
        assertEquals(1.2, result[RESULT_DURATION]!!, 0.05)
        assertEquals(-15.1, result[RESULT_SIGNAL_LEVEL]!!, 0.5)
        // The default thresholds come back in the same map as the measurements.
        assertEquals(listOf(-35.0, 15.0, 1.0, 1.0), listOf(RESULT_SIGNAL_LEVEL_MIN, RESULT_VOICE_ACTIVITY_LEVEL_MIN,
            RESULT_DURATION_MIN, RESULT_LOUDNESS_MAX).map { result[it] })
    }

    @Test
    fun parameterErrorsAnswerAtOnceWithoutResult() {
        // These calls don't wait, so each rejection must reach the callback before
        // validateAudioQuality returns, and it must carry no result map.
        fun rejects(audio: ByteArray?, message: String) = assertEquals(Triple(null, ERROR_INCORRECT_PARAMETERS, message), check(audio, false))
        rejects(null, "Null or zero-bytes audio")
        rejects(ByteArray(0), "Null or zero-bytes audio")
        val audio = wav(1.8, 8000.0)
        // Text validation needs both a language and a phrase id, and the message names whichever
        // of them is missing.
        voice.setTextValidation(true)
        voice.setLanguage(null)
        voice.setPhraseId(null)
        rejects(audio, "Language and PhraseId must be set")
        voice.setPhraseId("P101")
        rejects(audio, "Language must be set")
        voice.setLanguage("EnUs")
        voice.setPhraseId(null)
        rejects(audio, "PhraseId must be set")
        // With both quality and text validation off, the call is rejected.
        voice.setTextValidation(false)
        voice.setQuality(false)
        rejects(audio, "Quality and/or TextValidation must be enabled")
    }

    @Test
    fun resultCodesFollowTheRules() {
        // Each file varies one input from the passing 1.8 s, 8000-amplitude, 16000 Hz case:
        // amplitude 0, noise 6000, 0.5 s, amplitude 60000, non-WAV bytes, zero samples, 44100 Hz
        // or 8000 Hz.
        assertEquals(FAILED_TOO_SOFT, code(wav(1.8, 0.0)))
        assertEquals(FAILED_TOO_NOISY, code(wav(1.8, 8000.0, noise = 6000.0)))
        assertEquals(FAILED_UTTERANCE_TOO_SHORT, code(wav(0.5, 8000.0)))
        assertEquals(FAILED_TOO_LOUD, code(wav(1.8, 60000.0)))
        assertEquals(FAILED_FILE_IS_CORRUPTED, code("not a wav file".toByteArray()))
        assertEquals(FAILED_FILE_IS_EMPTY, code(wav(0.0, 8000.0)))
        assertEquals(FAILED_UNSUPPORTED_FORMAT, code(wav(1.8, 8000.0, rate = 44100)))
        assertEquals(FAILED_MULTIPLE_FREQUENCIES, code(wav(1.8, 8000.0, rate = 8000)))
        // With text validation on and the default language and phrase, the 16000 Hz file has no
        // model, and the message lists language, phrase id and rate separated by slashes.
        voice.setTextValidation(true)
        val (_, error, message) = check(wav(1.8, 8000.0))!!
        assertEquals(FAILED_UNKNOWN_UTTERANCE_MODEL, error)
        assertEquals("No utterance model for EnUs/P101/16000", message)
        // After close(), validation still answers through the callback, with
        // ERROR_EXCEPTION_OCCURRED and no result map.
        voice.close()
        assertEquals(Triple(null, ERROR_EXCEPTION_OCCURRED, "Not initialised"), check(wav(1.8, 8000.0)))
    }

    @Test
    fun customThresholdsOverrideDefaultsUntilCleared() {
        val short = wav(0.5, 8000.0)
        // Only MIN_DURATION_THRESHOLD is overridden, so the 0.5 s file now passes and the map
        // reports the custom minimum of 0.3.
        voice.setCustomQualityParams(hashMapOf(MIN_DURATION_THRESHOLD to 0.3))
        val (result, error, _) = check(short)!!
        assertEquals(RESULT_PASS, error)
        assertEquals(0.3, result!![RESULT_DURATION_MIN])
        // Passing null clears the custom values, and the default 1.0 s minimum rejects the same
        // file again.
        voice.setCustomQualityParams(null)
        assertEquals(FAILED_UTTERANCE_TOO_SHORT, code(short))
    }

    @Test
    fun phraseTextComesFromTheTableAndFailsAfterClose() {
        // Asserts that reading phraseText throws a DaonVoiceException with the given code; no
        // exception, or one of another type, fails the cast.
        fun failsWith(code: Int) = assertEquals(code, runCatching { voice.phraseText }.exceptionOrNull().let { (it as DaonVoiceException).errorCode })
        assertEquals("Every morning I walk along the quiet river", voice.phraseText)
        // The test expects phrase id P999 to have no text, so reading it throws
        // ERROR_INCORRECT_PARAMETERS.
        voice.setPhraseId("P999")
        failsWith(ERROR_INCORRECT_PARAMETERS)
        voice.setPhraseId("P101")
        // Even with a valid id restored, close() makes phraseText throw ERROR_NOT_INITIALIZED.
        voice.close()
        failsWith(ERROR_NOT_INITIALIZED)
    }
}
