/*
 * Pins how the workflow view model publishes settings, errors, results and navigation errors. On
 * the main thread each post is visible at once; from a worker thread nothing is visible until the
 * main looper is idled. Along the way it checks how the MibiData session follows the model.
 * Applying settings opens a session named after the model class, an error carries a JSON snapshot
 * naming it, and posting results ends it. clearResults empties every output and both cached
 * results but keeps the settings.
 */
package com.lanlazo.misnap.workflow

import android.os.Looper
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.workflow.fragment.MiSnapWorkflowViewModel
import com.lanlazo.misnap.workflow.fragment.NavigationAction
import com.lanlazo.misnap.workflow.fragment.NavigationError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MiSnapWorkflowViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = MiSnapSettings(MiSnapSettings.UseCase.FACE, "licence")
    private val result = MiSnapFinalResult.FaceSession(byteArrayOf(1), null, emptyList(), "m", false)
    /**
     * The session name the model uses is its own class name.
     */
    private val sessionName = MiSnapWorkflowViewModel::class.java.name

    /**
     * Reads the Session field of the current MibiData JSON; after results are posted it reads as
     * an empty string.
     */
    private fun currentSession() = JSONObject(MibiData.toJsonString(context)).getString("Session")

    @Test
    fun publishesOnTheMainThread() {
        val model = MiSnapWorkflowViewModel()
        // An error posted before any settings is cleared when settings are applied, as the null
        // check below shows.
        model.postError(context, MiSnapWorkflowError.Camera)
        model.applySettings(settings)
        assertSame(settings, model.settings.value)
        assertNull(model.error.value)
        // Applying settings opened a session under the model's class name.
        assertEquals(sessionName, currentSession())

        model.postError(context, MiSnapWorkflowError.Permission)
        assertSame(MiSnapWorkflowError.Permission, model.error.value!!.error)
        // The error carries the MibiData JSON taken while that session was open.
        val mibiData = JSONObject(model.error.value!!.mibiData)
        assertEquals(sessionName, mibiData.getString("Session"))

        model.postResults(result)
        assertSame(result, model.results.value)
        // Posting results ends the session.
        assertEquals("", currentSession())

        val navigationError = NavigationError(NavigationAction.Help.NavigateContinue)
        model.postNavigationError(navigationError)
        assertSame(navigationError, model.navigationErrors.value)

        // Both cached results are set by hand so clearResults can be seen to null them.
        model.cachedFinalResult = result
        model.reviewFinalResult = result
        model.clearResults()
        assertNull(model.results.value)
        assertNull(model.error.value)
        assertNull(model.navigationErrors.value)
        assertNull(model.cachedFinalResult)
        assertNull(model.reviewFinalResult)
        assertSame(settings, model.settings.value)
    }

    @Test
    fun postsFromAWorkerThread() {
        val model = MiSnapWorkflowViewModel()
        // join waits for the worker thread, but its posts are still queued for the main thread.
        thread {
            model.applySettings(settings)
            model.postError(context, MiSnapWorkflowError.Analysis)
        }.join()
        // Still null: the worker's posts wait on the main looper until it is idled.
        assertNull(model.settings.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(settings, model.settings.value)
        assertSame(MiSnapWorkflowError.Analysis, model.error.value!!.error)

        thread {
            model.postResults(result)
            model.postNavigationError(NavigationError(NavigationAction.NfcReader.NavigateSkip))
        }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(result, model.results.value)
        assertSame(NavigationAction.NfcReader.NavigateSkip, model.navigationErrors.value!!.action)
        // Once the worker's results are delivered the session has ended, as on the main thread.
        assertEquals("", currentSession())

        // Clearing from a worker is queued the same way as the posts.
        thread { model.clearResults() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(model.results.value)
        assertNull(model.error.value)
    }
}
