package sdk.pendo.io.actions

import android.view.View
import android.view.ViewGroup

/** Keeps the guide view that shows on screen. */
class VisualGuidesManager private constructor() {

    /** The guide view on screen, null when none shows. */
    var showingGuide: View? = null

    fun removeShowingGuide() {
        // With no guide showing, nothing happens.
        val guide = showingGuide ?: return
        (guide.parent as? ViewGroup)?.removeView(guide)
        // Forgotten even when the guide had no parent.
        showingGuide = null
    }

    companion object {
        private val instance = VisualGuidesManager()

        @JvmStatic
        fun getInstance(): VisualGuidesManager = instance
    }
}
