package sdk.pendo.io.compose

import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/** Element info in the payload's encoding, and the order and thread in which views are read. */
object RetroInfoEncoder {

    /** The payload's element-info encoding: the JSON text as UTF-8, in Base64 without line breaks. */
    @JvmStatic
    fun obfuscate(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Views are read on the main thread, in place when the caller is already on it. */
    @JvmStatic
    fun dispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate

    /** A group's child indices in drawing order, as the user sees them stacked. */
    @JvmStatic
    fun childIndices(group: ViewGroup): List<Int> =
        (0 until group.childCount).map { group.getChildDrawingOrder(it) }

    /**
     * Returns once [view] is out of a layout pass, so its state is read after layout. On the main
     * thread it returns at once: the caller may be blocking it from inside that layout pass.
     */
    suspend fun waitForIdle(view: View) {
        // Returns at once when no layout pass is running. On the main thread it also returns at
        // once, because waiting there could never resume if the caller is blocking that thread.
        if (!view.isInLayout || Looper.myLooper() == Looper.getMainLooper()) return
        // The posted task runs after the current layout pass. If the caller was cancelled first,
        // the late resume is ignored.
        suspendCancellableCoroutine { continuation -> view.post { continuation.resume(Unit) } }
    }
}
