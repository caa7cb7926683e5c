package com.lanlazo.misnap.controller.face.trigger

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer

/**
 * Leaves the capture to the user: it only asks for the manual button, and chooses no frame.
 */
class ManualTrigger : TriggerStrategy {
    /**
     * Holds no state, so there is nothing to clear.
     */
    override fun reset() {
    }

    /**
     * Never returns NONE, so this trigger never picks a frame.
     */
    override fun analyze(frame: Frame, processed: MiSnapFaceAnalyzer.Result.Processed): UserAction =
        UserAction.Face.PRESS_MANUAL_BUTTON

    override fun getTriggerFrame(): Frame? = null
}
