/*
 * Shows the result of a screen capture as a dialog on the activity that ActivityTracker reports as
 * current. On failure, the dialog state held by FloatingListenerButton is cleared and an error
 * dialog is shown. On success, the existing progress dialog is reused: its content is swapped on
 * the UI thread. It is then cleared by a timer or by a tap.
 */
package sdk.pendo.io.screenshot

import android.app.Activity
import android.app.FragmentManager
import android.os.Handler
import android.view.View
import android.widget.ImageView
import sdk.pendo.io.R
import sdk.pendo.io.activity.ActivityTracker
import sdk.pendo.io.dialogs.CaptureDialogFragment
import sdk.pendo.io.dialogs.DialogFragmentFactory
import sdk.pendo.io.views.listener.FloatingListenerButton

class CaptureResultHandler {

    /**
     * Wait in milliseconds, here five seconds, before the success dialog is cleared automatically.
     */
    private val delayMillis = 5000
    private val fragmentTag = "error"

    fun showCaptureFailure() {
        FloatingListenerButton.clearDialogFragment()
        val errorDialog = DialogFragmentFactory
                .createDialogFragment(R.layout.pnd_capture_fail, R.id.imageViewFail)
        val currentActivity: Activity? = ActivityTracker.getInstance().getCurrentActivity()
        val fragmentManager: FragmentManager? = currentActivity?.fragmentManager
        // Without a current activity there is nowhere to show the dialog, so the state is only cleared.
        fragmentManager?.let { errorDialog.show(it, fragmentTag) }
    }

    fun showSuccessOnMainThread() {
        val currentActivity: Activity? = ActivityTracker.getInstance().getCurrentActivity()
        if (currentActivity == null) {
            FloatingListenerButton.clearDialogFragment()
        } else {
            // Read before posting, so the UI-thread block works on the dialog that existed when
            // this ran.
            val progressDialog = FloatingListenerButton.getProgressDialog()
            currentActivity.runOnUiThread {
                showSuccessDialog(progressDialog, this)
            }
        }
    }

    companion object {
        // Replaces the visible progress dialog's content with the success layout and closes it after a delay or on tap.
        private fun showSuccessDialog(progressDialog: CaptureDialogFragment?, captureResultHandler: CaptureResultHandler) {
            // Nothing is shown and nothing is cleared when the progress dialog is gone or already
            // hidden.
            if (progressDialog != null && progressDialog.dialog != null && progressDialog.dialog.isShowing) {
                val dialog = progressDialog.dialog
                dialog.setContentView(R.layout.pnd_capture_successful)

                // Bound to the current thread's looper; this runs inside runOnUiThread, so the
                // timer fires on the main thread.
                val handler = Handler()
                handler.postDelayed({ captureResultHandler.dismissAfterDelay() }, captureResultHandler.delayMillis.toLong())
                val successView = dialog.findViewById<ImageView>(R.id.imageViewSuccess)
                val view = successView.parent as View
                // The listener sits on the image's parent, so a tap anywhere in that container
                // clears the dialog.
                view.setOnClickListener { captureResultHandler.onSuccessViewClicked(it) }
                dialog.show()
            }
        }
    }

    private fun onSuccessViewClicked(view: View) {
        FloatingListenerButton.clearDialogFragment()
    }

    /**
     * The timer still fires after a tap, so the dialog state can be cleared twice.
     */
    private fun dismissAfterDelay() {
        FloatingListenerButton.clearDialogFragment()
    }
}
