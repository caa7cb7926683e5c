package sdk.pendo.io.views.listener

import sdk.pendo.io.dialogs.CaptureDialogFragment

/** The capture button's dialog state: the progress dialog that shows while a capture runs. */
class FloatingListenerButton {
    companion object {
        /**
         * Static, so a single dialog is tracked for the whole process until it is cleared.
         */
        private var progressDialog: CaptureDialogFragment? = null

        @JvmStatic
        fun setProgressDialog(dialog: CaptureDialogFragment?) {
            progressDialog = dialog
        }

        @JvmStatic
        fun getProgressDialog(): CaptureDialogFragment? = progressDialog

        /** Closes the progress dialog, if one shows, and forgets it. */
        @JvmStatic
        fun clearDialogFragment() {
            // Dismissed only when added, and without requiring saved state. It is forgotten either
            // way.
            progressDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            progressDialog = null
        }
    }
}
