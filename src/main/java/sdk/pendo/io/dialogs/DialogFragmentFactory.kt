/*
 * Builds a CaptureDialogFragment with its layout and tappable image id kept in the arguments
 * bundle, so both survive the fragment being recreated.
 */
package sdk.pendo.io.dialogs

import android.os.Bundle

object DialogFragmentFactory {
    @JvmStatic
    fun createDialogFragment(layout: Int, imageViewId: Int): CaptureDialogFragment =
        CaptureDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(CaptureDialogFragment.ARG_LAYOUT, layout)
                putInt(CaptureDialogFragment.ARG_IMAGE_VIEW_ID, imageViewId)
            }
        }
}
