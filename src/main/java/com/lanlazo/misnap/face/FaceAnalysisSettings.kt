package com.lanlazo.misnap.face

import com.lanlazo.misnap.core.FaceIqaCheck
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Face.Trigger

/**
 * Face analysis settings with their defaults filled in where the host left them null.
 */
object FaceAnalysisSettings {

    /**
     * A trigger the host leaves null means AUTO.
     */
    @JvmStatic
    fun requireTrigger(face: MiSnapSettings.Analysis.Face): Trigger = face.trigger ?: Trigger.AUTO

    /**
     * The checks in the order their feedback is shown, most important first.
     */
    @JvmStatic
    fun getPrioritizedIqaChecks(advanced: MiSnapSettings.Analysis.Face.Advanced): List<FaceIqaCheck> =
        advanced.prioritizedIqaChecks ?: listOf(
            FaceIqaCheck.FACE_PRESENT,
            FaceIqaCheck.SINGLE_FACE,
            FaceIqaCheck.FACE_CLOSE_ENOUGH,
            FaceIqaCheck.FACE_WITHIN_BOUNDS,
            FaceIqaCheck.GOOD_ANGLE,
            FaceIqaCheck.EYES_OPEN
        )

    /**
     * Milliseconds a face must hold still before the trigger acts; a manual trigger waits for the
     * user's press instead.
     */
    @JvmStatic
    fun getTriggerDelay(advanced: MiSnapSettings.Analysis.Face.Advanced, trigger: Trigger): Long =
        advanced.triggerDelay ?: if (trigger == Trigger.MANUAL) 0L else 500L

    /**
     * The face confidence minimums default to 700 for a smile and 500 for eyes open.
     */
    @JvmStatic
    fun getMinSmileConfidence(advanced: MiSnapSettings.Analysis.Face.Advanced): Int = advanced.minSmileConfidence ?: 700

    @JvmStatic
    fun getMinEyesOpenConfidence(advanced: MiSnapSettings.Analysis.Face.Advanced): Int = advanced.minEyesOpenConfidence ?: 500

    @JvmStatic
    fun getMaxAngle(advanced: MiSnapSettings.Analysis.Face.Advanced): Int = advanced.maxAngle ?: 15

    @JvmStatic
    fun getMinPadding(advanced: MiSnapSettings.Analysis.Face.Advanced): Int = advanced.minPadding ?: 10

    @JvmStatic
    fun getMinHorizontalFill(advanced: MiSnapSettings.Analysis.Face.Advanced): Int = advanced.minHorizontalFill ?: 400
}

fun MiSnapSettings.Analysis.Face.requireTrigger(): Trigger = FaceAnalysisSettings.requireTrigger(this)

fun MiSnapSettings.Analysis.Face.Advanced.getPrioritizedIqaChecks(): List<FaceIqaCheck> =
    FaceAnalysisSettings.getPrioritizedIqaChecks(this)

fun MiSnapSettings.Analysis.Face.Advanced.getTriggerDelay(trigger: Trigger): Long =
    FaceAnalysisSettings.getTriggerDelay(this, trigger)
