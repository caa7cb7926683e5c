/*
 * Signs request bodies with HMAC-SHA1 keyed by the API verify token, and passes the signature to a
 * callback as "sha1=" followed by lowercase hex.
 */
package ai.abe.sdk.android.service

import android.util.Log
import com.google.gson.Gson
import java.util.Formatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A convenience class handle calculating & building our HMAC keys
 */
internal class HmacBuilder(private val apiVerifyToken: String) {
    @JvmOverloads
    fun buildHmacHeader(
            message: Any? = null,
            onHmacSuccess: (String) -> Unit
    ) {
        // The callback runs only when signing succeeds; on failure an error is logged and the
        // caller gets no signal.
        calculateHMAC(message)?.let { onHmacSuccess(it) }
                ?: Log.e("ABEAI", "Failed to calculate HMAC for $message")
    }

    private fun calculateHMAC(
            message: Any?
    ): String? {
        return try {
            val mac = Mac.getInstance(HMAC_SHA1_ALGORITHM)
            val signingKey = SecretKeySpec(apiVerifyToken.toByteArray(), HMAC_SHA1_ALGORITHM)
            mac.init(signingKey)

            val formatter = Formatter()
            // A missing body is signed as the JSON of Unit
            val json = Gson().toJson(message ?: Unit)
            val rawHmac = mac.doFinal(json.toByteArray())
            for (b in rawHmac) {
                // Each byte becomes two hex digits, so the 20-byte digest yields 40 characters; a
                // negative byte prints in unsigned form.
                formatter.format("%02x", b)
            }
            "sha1=$formatter"
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val HMAC_SHA1_ALGORITHM = "HmacSHA1"
    }
}
