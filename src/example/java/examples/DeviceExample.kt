/*
 * Uses two device factors as a host app would, under Robolectric. An IXAFactor signs a challenge,
 * and the signature is checked as SHA256withRSA against the factor's encoded public key. The same
 * factor round-trips a string through encrypt and decrypt. An IXABiometricFactor then runs twice
 * against the BiometricManager and BiometricPrompt shadows. The first session completes
 * successfully; the second has one failed attempt and ends in an error. Each session is followed
 * by a main looper idle so the handler's callbacks run.
 */
package examples

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.SystemClock
import com.qualevik.sdk.device.IXAAuthenticationHandler
import com.qualevik.sdk.device.IXABiometricFactor
import com.qualevik.sdk.device.IXAFactor
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Signs with the device key, then unlocks a biometric key through the platform prompt, as a host app would. */
@RunWith(RobolectricTestRunner::class)
class DeviceExample {
    @Test
    fun run() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val challenge = "login challenge".toByteArray()
        // A shared handler that prints each callback; the first factor wraps it by delegation to
        // add verification on completion.
        val handler = object : IXAAuthenticationHandler {
            override fun onAuthenticationAttempt(attempts: Int) = println("attempt $attempts")
            override fun onAuthenticationInfo(code: Int, text: CharSequence?) = println("info $code: $text")
            override fun onAuthenticationFailed(code: Int, text: CharSequence?) = println("failed $code: $text")
            override fun onAuthenticationComplete(signature: ByteArray) = println("signature of ${signature.size} bytes")
        }

        // isNewKeys and keyDate show whether this call created the key pair.
        val factor = IXAFactor(activity, "device-key", "secret")
        println("new keys: ${factor.isNewKeys}, created ${factor.keyDate}")
        factor.setChallenge(challenge)
        // Only onAuthenticationComplete is overridden; every other callback goes straight to
        // handler through the by clause.
        factor.authenticate(object : IXAAuthenticationHandler by handler {
            override fun onAuthenticationComplete(signature: ByteArray) {
                handler.onAuthenticationComplete(signature)
                // The encoded key is read as an X.509 RSA public key, and the verifier is fed the
                // same bytes given to setChallenge, so true means the signature covers exactly the
                // challenge.
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(factor.encodedPublicKey))
                val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(challenge) }
                println("signature verifies: ${verifier.verify(signature)}")
            }
        })
        // Prints what decrypt returns for encrypt's output, which reads "account number" when the
        // two are inverse.
        println("decrypted: " + String(factor.decrypt(factor.encrypt("account number".toByteArray()))))

        // The device: a strong biometric sensor with an enrolled finger.
        val sensor = Shadow.extract<ShadowBiometricManager>(activity.applicationContext.getSystemService(BiometricManager::class.java))
        // Makes the shadowed manager report that authentication is possible.
        sensor.setCanAuthenticate(true)
        val biometric = IXABiometricFactor(activity, "biometric-key", "secret")
        biometric.setTitle("Confirm sign-in")
        biometric.setChallenge(challenge)
        println("biometric API: ${IXABiometricFactor.getAPI(activity)}")

        println("-- successful capture")
        // authenticate opens the prompt session that the shadow calls below then complete, so it
        // must come first.
        biometric.authenticate(handler)
        sensor.setLastAuthenticationTime(SystemClock.elapsedRealtime())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()

        println("-- failed capture")
        biometric.authenticate(handler)
        // One failed attempt is reported in the same session before it ends with the given error
        // code and message.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts. Try again later.")
        shadowOf(Looper.getMainLooper()).idle()
    }
}
