/*
 * Tests how CaptureResultHandler replaces the capture progress dialog held by
 * FloatingListenerButton. Each test starts with a progress CaptureDialogFragment shown in a
 * resumed activity that ActivityTracker follows through lifecycle callbacks. The tests check that
 * a failure swaps in a failure dialog tagged error, and that a success shows in the progress
 * dialog until it is tapped or five seconds pass. They also check that with no resumed activity
 * the progress dialog is only dismissed and cleared.
 */
package sdk.pendo.io.screenshot

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.pendo.io.R
import sdk.pendo.io.activity.ActivityTracker
import sdk.pendo.io.dialogs.CaptureDialogFragment
import sdk.pendo.io.dialogs.DialogFragmentFactory
import sdk.pendo.io.views.listener.FloatingListenerButton

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CaptureResultHandlerTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var progress: CaptureDialogFragment

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun showProgress() {
        // ActivityTracker has to follow the activity's lifecycle, because the last test expects
        // nothing to be shown once the activity is paused.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance())
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        progress = DialogFragmentFactory.createDialogFragment(android.R.layout.simple_list_item_1, android.R.id.text1)
        progress.show(controller.get().fragmentManager, "progress")
        // Runs the pending fragment transaction so the dialog is added before the handler looks
        // for it.
        idle()
        FloatingListenerButton.setProgressDialog(progress)
    }

    @Test
    fun failureReplacesTheProgressWithTheFailureDialog() {
        // The failure dialog must appear through the activity's fragment manager under the tag
        // error, and the progress dialog must be dismissed.
        CaptureResultHandler().showCaptureFailure()
        idle()

        assertFalse(progress.isAdded)
        val failure = controller.get().fragmentManager.findFragmentByTag("error") as CaptureDialogFragment
        assertTrue(failure.dialog.isShowing)
        // Tapping the fail image closes the failure dialog.
        failure.dialog.findViewById<ImageView>(R.id.imageViewFail).performClick()
        idle()
        assertFalse(failure.isAdded)
    }

    @Test
    fun successShowsInTheProgressDialogUntilTapped() {
        CaptureResultHandler().showSuccessOnMainThread()
        idle()
        // The success image is inside the progress dialog itself, and the tap goes to its parent
        // view.
        val success = progress.dialog.findViewById<ImageView>(R.id.imageViewSuccess)
        assertTrue(progress.dialog.isShowing)

        (success.parent as View).performClick()
        idle()
        // Closing also clears the reference FloatingListenerButton holds.
        assertFalse(progress.isAdded)
        assertNull(FloatingListenerButton.getProgressDialog())
    }

    @Test
    fun successClosesAfterFiveSeconds() {
        CaptureResultHandler().showSuccessOnMainThread()
        // Idling 4900 ms leaves the dialog open, and the next 100 ms reaches the 5000 ms point at
        // which it must close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertTrue(progress.dialog.isShowing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(progress.isAdded)
    }

    @Test
    fun withoutResumedActivityTheProgressIsOnlyCleared() {
        // After the pause there is no resumed activity to show a dialog in.
        controller.pause()
        CaptureResultHandler().showSuccessOnMainThread()
        idle()

        assertFalse(progress.isAdded)
        assertNull(FloatingListenerButton.getProgressDialog())

        CaptureResultHandler().showCaptureFailure()
        idle()
        assertNull(controller.get().fragmentManager.findFragmentByTag("error"))
    }
}
