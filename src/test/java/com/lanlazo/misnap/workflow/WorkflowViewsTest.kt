/*
 * Robolectric tests for two workflow text views, timed on the main looper's virtual clock.
 * HintView shows a text for its duration, keeps only the latest text set in the meantime, and then
 * clears. Its background colour, duration and background flag come from setters or from layout
 * attributes. CountdownTimerView splits its duration evenly over its labels and shows them one by
 * one after start, until reset is called or the last interval ends.
 */
package com.lanlazo.misnap.workflow

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.lanlazo.misnap.workflow.view.CountdownTimerView
import com.lanlazo.misnap.workflow.view.HintView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorkflowViewsTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * The background must be a ColorDrawable while a text shows, or the cast fails.
     */
    private fun backgroundColor(view: HintView) = (view.background as ColorDrawable).color

    @Test
    fun hintShowsForItsDurationAndQueuesTheLatest() {
        val hint = HintView(context)
        hint.duration = 1000
        hint.text = "first"
        assertEquals("first", hint.text.toString())
        // With no colour set, the hint uses the colorBackgroundHintViewMessage resource.
        assertEquals(ContextCompat.getColor(context, R.color.colorBackgroundHintViewMessage), backgroundColor(hint))
        // its style's white text on the dark background
        assertEquals(Color.WHITE, hint.currentTextColor)

        // Texts set while "first" is showing are queued, and only the latest one, "third", appears
        // when the 1000 ms end. "second" is never shown.
        hint.text = "second"
        hint.text = "third"
        looper.idleFor(Duration.ofMillis(999))
        assertEquals("first", hint.text.toString())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("third", hint.text.toString())
        looper.idleFor(Duration.ofMillis(1000))
        // After its own 1000 ms the last text clears to empty.
        assertEquals("", hint.text.toString())

        // The colour set here applies to the next text that is shown.
        hint.setBackgroundColorId(android.R.color.holo_red_dark)
        hint.text = "red"
        assertEquals(ContextCompat.getColor(context, android.R.color.holo_red_dark), backgroundColor(hint))
    }

    @Test
    fun hintClearsAtOnceAndShowsNewHintsAfterADetachWhileShown() {
        val hint = HintView(context)
        hint.duration = 1000
        hint.text = "first"
        // clearText empties the view at once, and the next text shows immediately without waiting
        // for the old duration.
        hint.clearText()
        assertEquals("", hint.text.toString())
        hint.text = "second"
        assertEquals("second", hint.text.toString())

        val parent = Robolectric.buildActivity(Activity::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content)
        parent.addView(hint)
        // The hint is removed while showing a text and left detached past its duration. After it
        // is added again, a newly set text is still showing 1000 ms later.
        parent.removeView(hint)
        looper.idleFor(Duration.ofMillis(2000))
        parent.addView(hint)
        hint.text = "third"
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals("third", hint.text.toString())
    }

    @Test
    fun hintTakesItsLayoutAttributes() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.duration, "500")
            .addAttribute(R.attr.hintViewShowBackground, "false")
            .build()
        val hint = HintView(context, attrs)
        // The android:duration and hintViewShowBackground attributes set the duration and switch
        // off the background.
        assertEquals(500, hint.duration)
        assertFalse(hint.showBackground)
        hint.text = "plain"
        // With showBackground false, no background is set even while a text shows.
        assertNull(hint.background)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals("", hint.text.toString())
    }

    @Test
    fun countdownShowsEachLabelInTurn() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "3000").build()
        val countdown = CountdownTimerView(context, attrs)
        countdown.setLabels(listOf("3", "2", "1"))
        // 3000 ms spread over three labels gives 3000 / 3 = 1000 ms per label.
        assertEquals(1000, countdown.delayInterval)

        countdown.start()
        // setDuration is ignored while a countdown is running, so the duration stays 3000.
        countdown.setDuration(300)
        assertEquals(3000, countdown.duration)
        // Once the looper has run its pending work, the first label shows in the style's white
        // text.
        looper.idle()
        assertEquals("3", countdown.text.toString())
        assertEquals(Color.WHITE, countdown.currentTextColor)
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals("2", countdown.text.toString())
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals("1", countdown.text.toString())
        looper.idleFor(Duration.ofMillis(1000))
        // After three intervals the labels run out and the text clears.
        assertEquals("", countdown.text.toString())

        countdown.setDuration(300)
        // Once the countdown has finished, setDuration takes effect: 300 / 3 = 100 ms per label.
        assertEquals(100, countdown.delayInterval)
        countdown.start()
        looper.idle()
        assertEquals("3", countdown.text.toString())
        // reset stops the countdown and clears the text, and a second later no label has come
        // back.
        countdown.reset()
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(countdown.text.isEmpty())
    }
}
