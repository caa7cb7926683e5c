package sdk.pendo.io.logging

import android.util.Log

/** The SDK's logger, writing to logcat. */
object PendoLogger {
    private const val TAG = "Pendo"

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(TAG, "$tag: $message")
    }

    @JvmStatic
    fun e(throwable: Throwable, tag: String, message: String?) {
        Log.e(TAG, "$tag: $message", throwable)
    }
}
