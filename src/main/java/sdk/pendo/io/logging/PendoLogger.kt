/*
 * Forwards debug and error messages to android.util.Log; e passes the throwable so logcat prints
 * its stack trace.
 */
package sdk.pendo.io.logging

import android.util.Log

/** The SDK's logger, writing to logcat. */
object PendoLogger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun e(throwable: Throwable, tag: String, message: String?) {
        Log.e(tag, message, throwable)
    }
}
