package sdk.pendo.io.listeners.views

import android.view.View
import java.lang.ref.WeakReference
import org.json.JSONObject

/** Told of each element a screen scan finds, with its JSON and its view when it has one. */
interface OnElementInScreenFoundListener {
    /**
     * Weak, so the listener doesn't keep the view alive. It can hold null.
     */
    fun onViewFound(elementJson: JSONObject, view: WeakReference<View>)
}
