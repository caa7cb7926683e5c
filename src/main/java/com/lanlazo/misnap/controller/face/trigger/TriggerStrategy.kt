package com.lanlazo.misnap.controller.face.trigger

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer

/**
 * Decides when a face that passed every check is captured. [analyze] returns NONE once it has
 * chosen the frame that [getTriggerFrame] then gives.
 */
interface TriggerStrategy {
    /**
     * Clears any chosen frame and progress, so the next capture starts over.
     */
    fun reset()

    fun analyze(frame: Frame, processed: MiSnapFaceAnalyzer.Result.Processed): UserAction

    /**
     * Null while no frame is chosen.
     */
    fun getTriggerFrame(): Frame?
}
