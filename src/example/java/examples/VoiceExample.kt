/*
 * Records three two-second takes at 16000 Hz from the tone microphone, at amplitudes 8000, 0 and
 * 60000. Each WAV goes to the voice quality checker, and the next take waits for its callback.
 */
package examples

import android.os.Looper
import com.qualevik.sdk.voice.AudioRecorder
import com.qualevik.sdk.voice.DaonVoiceQuality
import com.qualevik.stubs.ToneMicrophone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Records a tone, a silent take and a clipped one, checks each one's quality, and asks for the phrase text. */
@RunWith(RobolectricTestRunner::class)
class VoiceExample {
    /**
     * Alternates 10 ms of real sleep with 10 ms of main looper time until the condition holds;
     * there is no limit.
     */
    private fun idle(until: () -> Boolean) {
        while (!until()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun run() {
        val voice = DaonVoiceQuality(RuntimeEnvironment.getApplication(), null, null)
        println("phrase to speak: ${voice.phraseText}")
        // Each take sets the microphone amplitude before its recorder is created and started.
        for ((take, amplitude) in listOf("tone" to 8000.0, "silent" to 0.0, "clipped" to 60000.0)) {
            ToneMicrophone.setAmplitude(amplitude)
            val recorder = AudioRecorder(16000)
            recorder.start()
            Thread.sleep(2000)
            recorder.stop()
            val wav = recorder.wavData
            println("$take: recorded ${wav.size} bytes of WAV")
            var done = false
            voice.validateAudioQuality(wav) { result, code, message ->
                println("$take: code $code, message $message, result $result")
                done = true
            }
            idle { done }
        }
        voice.close()
    }
}
