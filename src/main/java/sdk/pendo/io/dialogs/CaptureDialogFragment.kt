package sdk.pendo.io.dialogs

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** A dialog showing the layout from its arguments; a tap on its image closes it. */
@Suppress("DEPRECATION")
class CaptureDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Needs the arguments from DialogFragmentFactory. A missing layout reads as 0, which
        // inflate rejects.
        val view = inflater.inflate(arguments.getInt(ARG_LAYOUT), container, false)
        // An id not found in the layout leaves no close tap. The state-loss dismiss also works
        // after the host has saved its state.
        view.findViewById<View>(arguments.getInt(ARG_IMAGE_VIEW_ID))?.setOnClickListener { dismissAllowingStateLoss() }
        return view
    }

    companion object {
        const val ARG_LAYOUT = "layout"
        const val ARG_IMAGE_VIEW_ID = "imageViewId"
    }
}
