/*
 * Drives three trigger strategies with hand-made Processed results instead of real analysis.
 * AutoSmileTrigger asks for a smile, then asks to stop smiling, and takes the first neutral frame
 * after the smile, while reset() returns it to the start. AutoTrigger takes the first frame at
 * once. ManualTrigger asks for the button and holds no frame.
 */
package com.lanlazo.misnap.controller.face.trigger

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.grayFrame
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The face analyzer stops at the refused licence, so the strategies are driven with the results it
// would give past that gate.
@RunWith(RobolectricTestRunner::class)
class TriggerStrategyTest {
    /**
     * This result has a face found but no smile.
     */
    private val neutral = Processed(listOf(FaceCheck.IS_FACE_FOUND), licenseExpired = false)
    private val smiling = Processed(listOf(FaceCheck.IS_FACE_FOUND, FaceCheck.IS_SMILING), licenseExpired = false)
    /**
     * Each call makes a new frame instance, so assertSame can tell which frame became the trigger
     * frame.
     */
    private fun frame() = grayFrame(2, 2) { _, _ -> 0 }

    @Test
    fun autoSmileAsksForASmileThenCapturesTheNeutralFaceAfterIt() {
        val trigger = AutoSmileTrigger()
        assertEquals(UserAction.Face.SMILE, trigger.analyze(frame(), neutral))
        assertEquals(UserAction.Face.STOP_SMILE, trigger.analyze(frame(), smiling))
        // Smiling again keeps the request at STOP_SMILE.
        assertEquals(UserAction.Face.STOP_SMILE, trigger.analyze(frame(), smiling))
        val after = frame()
        assertEquals(UserAction.NONE, trigger.analyze(after, neutral))
        // The trigger frame is exactly the first neutral frame after the smile.
        assertSame(after, trigger.getTriggerFrame())

        trigger.reset()
        // reset() clears the held frame, and the sequence starts again with SMILE.
        assertNull(trigger.getTriggerFrame())
        assertEquals(UserAction.Face.SMILE, trigger.analyze(frame(), neutral))
    }

    @Test
    fun autoCapturesAtOnceAndManualWaitsForTheButton() {
        val frame = frame()
        val auto = AutoTrigger()
        assertEquals(UserAction.NONE, auto.analyze(frame, neutral))
        assertSame(frame, auto.getTriggerFrame())

        val manual = ManualTrigger()
        assertEquals(UserAction.Face.PRESS_MANUAL_BUTTON, manual.analyze(frame, neutral))
        // No frame is held until the manual button is pressed.
        assertNull(manual.getTriggerFrame())
    }
}
