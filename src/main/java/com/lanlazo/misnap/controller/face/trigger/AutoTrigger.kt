/*
 * Takes every frame it is given as the capture: each analyze call stores that frame and returns
 * NONE, so getTriggerFrame gives the latest frame until reset clears it.
 */
package com.lanlazo.misnap.controller.face.trigger

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer

/**
 * Captures the first frame it is given.
 */
class AutoTrigger : TriggerStrategy {
    private var triggerFrame: Frame? = null

    override fun reset() {
        triggerFrame = null
    }

    override fun analyze(frame: Frame, processed: MiSnapFaceAnalyzer.Result.Processed): UserAction {
        triggerFrame = frame
        return UserAction.NONE
    }

    override fun getTriggerFrame(): Frame? = triggerFrame
}
