/*
 * Runs a smile-then-neutral capture. For each frame it reads whether the face passed the smiling
 * check, and it remembers across frames whether a smile was seen. It keeps the neutral frame that
 * follows the smile, and reset clears both before a new attempt.
 */
package com.lanlazo.misnap.controller.face.trigger

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed.FaceCheck

/**
 * Asks the user to smile, then to stop smiling, and captures the first neutral frame after the
 * smile.
 */
class AutoSmileTrigger : TriggerStrategy {
    private var smiled = false
    private var triggerFrame: Frame? = null

    override fun reset() {
        smiled = false
        triggerFrame = null
    }

    override fun analyze(frame: Frame, processed: MiSnapFaceAnalyzer.Result.Processed): UserAction {
        val smiling = processed.passedFaceChecks.contains(FaceCheck.IS_SMILING)
        // Example: neutral, smiling, neutral frames give SMILE, STOP_SMILE, then NONE with the
        // third frame kept.
        return when {
            !smiled && !smiling -> UserAction.Face.SMILE
            smiling -> {
                smiled = true
                UserAction.Face.STOP_SMILE
            }
            else -> {
                triggerFrame = frame
                UserAction.NONE
            }
        }
    }

    override fun getTriggerFrame(): Frame? = triggerFrame
}
