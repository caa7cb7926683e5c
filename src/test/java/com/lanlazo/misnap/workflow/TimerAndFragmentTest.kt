/*
 * Robolectric tests that step the main looper's virtual clock to check PausableTimer and the NFC
 * reader fragment's view binding. The timer tests start a Runnable, advance the shadow looper by
 * exact milliseconds, and count runs to see when the task fires, pauses and cancels. The fragment
 * test first fills the activity's workflow view model with NFC settings and a document result,
 * because the fragment's text depends on them. It then attaches, detaches and reattaches the
 * fragment to check that the binding follows the view's life.
 */
package com.lanlazo.misnap.workflow

import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MrzData
import com.lanlazo.misnap.workflow.fragment.MiSnapWorkflowViewModel
import com.lanlazo.misnap.workflow.fragment.NfcReaderFragment
import com.lanlazo.misnap.workflow.util.PausableTimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerAndFragmentTest {
    /**
     * Advancing this shadow looper also moves SystemClock.uptimeMillis, which the timers read, so
     * each idleFor call is an exact step in time.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun pausableTimerKeepsTheRemainingTimeWhilePaused() {
        val timer = PausableTimer(Looper.getMainLooper(), SystemClock::uptimeMillis)
        var runs = 0
        val task = Runnable { runs++ }
        timer.start(task, 5000)
        looper.idleFor(Duration.ofMillis(2000))
        timer.pause(task)
        assertFalse(timer.isRunning(task))
        // The task was started for 5000 ms and paused after 2000 ms, so 5000 − 2000 = 3000 ms
        // remain for the resumed run.
        assertEquals(3000, timer.remainingTime(task))
        // Ten seconds pass while paused, and the task must neither run nor lose any of its
        // remaining time.
        looper.idleFor(Duration.ofMillis(10000))
        assertEquals(0, runs)

        timer.resume(task)
        assertTrue(timer.isRunning(task))
        // After the resume the task fires exactly 3000 ms later: at 2999 ms it has not run, and
        // one more millisecond runs it once.
        looper.idleFor(Duration.ofMillis(2999))
        assertEquals(0, runs)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, runs)
        assertFalse(timer.isRunning(task))
        assertEquals(0, timer.remainingTime(task))

        // A start followed at once by a cancel must never run the task, so the count stays at one.
        timer.start(task, 1000)
        timer.cancel(task)
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(1, runs)
    }

    @Test
    fun pausableTimerKeepsATaskThatStartsItselfAgain() {
        val timer = PausableTimer(Looper.getMainLooper(), SystemClock::uptimeMillis)
        var runs = 0
        lateinit var task: Runnable
        // The task restarts itself from inside its own run. lateinit lets the lambda refer to the
        // variable it is being assigned to.
        task = Runnable { runs++; timer.start(task, 1000) }
        timer.start(task, 1000)
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(1, runs)
        // isRunning is still true after the first run, so the restart made from inside the run is
        // kept as a pending run and not cleared.
        assertTrue(timer.isRunning(task))
        timer.cancel(task)
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(1, runs)
    }

    @Test
    fun readerScreenBindingLivesWithItsView() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
        val model = ViewModelProvider(activity)[MiSnapWorkflowViewModel::class.java]
        val nfc = MiSnapSettings.Nfc(MiSnapSettings.Nfc.Advanced(MiSnapSettings.Nfc.Advanced.DocType.PASSPORT))
        // The view model is scoped to the activity, so the fragment sees these settings and the
        // document result posted next. The passport doc type, together with the posted MRZ,
        // selects the instruction text asserted below.
        model.applySettings(MiSnapSettings(MiSnapSettings.UseCase.NFC, "licence", nfc = nfc))
        val mrz = MrzData("X1", "900101", "300101", "ZZZ", "P<")
        model.postResults(MiSnapFinalResult.DocumentSession(byteArrayOf(), null, mrz, null, emptyList(), "", false))

        val fragment = NfcReaderFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val binding = fragment.binding
        // While the view lives, reading binding twice returns the same object.
        assertSame(binding, fragment.binding)
        assertEquals(
            activity.getString(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportUnknownMessage),
            binding.scanInstructions.text.toString()
        )
        fragment.stage = NfcReaderFragment.Stage.SUCCESS
        assertNotNull(binding.scanAnimation.drawable)

        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // Once the fragment is detached its view is gone, and reading binding throws
        // IllegalStateException instead of handing back the old binding.
        assertThrows(IllegalStateException::class.java) { fragment.binding }
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Reattaching creates a new view, so a new binding is made whose root is the fragment's
        // current view.
        assertNotSame(binding, fragment.binding)
        assertSame(fragment.requireView(), fragment.binding.root)
    }
}
