/*
 * Turns face analyzer output into user feedback, using the highest-priority unmet quality check as
 * the action. Once every check passes, a hold-still timer starts. After the configured delay, the
 * trigger strategy chosen from settings decides the action and, for non-manual strategies,
 * supplies the returned frame. Trigger state moves from NONE to RUNNING to COMPLETE and falls back
 * to NONE on any frame that fails a check.
 */
package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController.ErrorResult
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.Face.HOLD_STILL
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction.NONE
import com.lanlazo.misnap.controller.face.trigger.AutoSmileTrigger
import com.lanlazo.misnap.controller.face.trigger.AutoTrigger
import com.lanlazo.misnap.controller.face.trigger.ManualTrigger
import com.lanlazo.misnap.controller.face.trigger.TriggerStrategy
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MiSnapSettings.Analysis.Face.Trigger
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Failure
import com.lanlazo.misnap.face.MiSnapFaceAnalyzer.Result.Processed
import com.lanlazo.misnap.face.getPrioritizedIqaChecks
import com.lanlazo.misnap.face.getTriggerDelay
import com.lanlazo.misnap.face.requireTrigger

internal class FaceAlignmentController(
    private val settings: MiSnapSettings.Analysis.Face,
    license: String,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val misnapFaceAnalyzer: MiSnapFaceAnalyzer = MiSnapFaceAnalyzer(settings, license)
) : FrameAnalyzer {
    /**
     * Fixed at construction, with AUTO, MANUAL and AUTO_SMILE each mapping to their own strategy.
     */
    private val triggerStrategy: TriggerStrategy
    private var triggerState = FaceTriggerState.NONE
    /**
     * Start of the hold-still period in currentTime units, or 0 whenever no hold is running.
     */
    private var holdStartTime = 0L

    init {
        val trigger = settings.requireTrigger()
        triggerStrategy = when (trigger) {
            Trigger.AUTO -> AutoTrigger()
            Trigger.MANUAL -> ManualTrigger()
            Trigger.AUTO_SMILE -> AutoSmileTrigger()
        }
    }

    override suspend fun analyze(frame: Frame): AnalysisResult {
        return when (val faceDetection = misnapFaceAnalyzer.analyze(frame)) {
            is Processed -> {
                var action: UserAction = NONE // Determine FeedbackResult and triggering

                // Calculate any face quality issues
                val prioritizedChecks = settings.advanced.getPrioritizedIqaChecks()
                // Filtering keeps the prioritized order, so the first unmet check is the most
                // important problem.
                val unmetChecks = prioritizedChecks.unmetChecks(faceDetection.passedFaceChecks)
                if (unmetChecks.isNotEmpty()) { // The face is not yet suitable
                    val topPriorityCheck = unmetChecks.firstOrNull()
                    action = topPriorityCheck?.toUserAction() ?: Face.NOT_FOUND

                    // Reset trigger and hold steady check
                    triggerState = FaceTriggerState.NONE
                    // Any failing frame restarts both the hold period and the strategy's own
                    // state, so the user must hold steady again from scratch.
                    holdStartTime = 0L
                    triggerStrategy.reset()
                } else { // The face passed all IQA checks, perform trigger
                    when (triggerState) {
                        FaceTriggerState.NONE -> {
                            triggerState = FaceTriggerState.RUNNING
                            // The first passing frame only starts the timer.
                            holdStartTime = currentTime.invoke()
                            action = HOLD_STILL
                        }
                        FaceTriggerState.RUNNING -> {
                            // The comparison is strictly greater. With a hold starting at 1000 and
                            // a delay of 500, a frame at 1500 still gets HOLD_STILL, while one at
                            // 1501 runs the strategy.
                            if (currentTime.invoke() > (holdStartTime + settings.advanced.getTriggerDelay(settings.requireTrigger()))) {
                                triggerState = FaceTriggerState.COMPLETE
                                action = triggerStrategy.analyze(frame, faceDetection)
                            } else {
                                action = HOLD_STILL
                            }
                        }
                        // After completion, each passing frame goes straight to the strategy
                        // without waiting again.
                        FaceTriggerState.COMPLETE -> {
                            action = triggerStrategy.analyze(frame, faceDetection)
                        }
                    }
                }

                // Warnings list every unmet check, not just the top one, and are empty when all
                // checks pass.
                FaceAnalysisResult(
                    if (action == NONE && triggerStrategy !is ManualTrigger) {
                        // For non-manual strategies, NONE means the strategy holds a chosen frame,
                        // and the assertion throws if it holds none.
                        triggerStrategy.getTriggerFrame()!!
                    } else {
                        frame
                    },
                    action,
                    unmetChecks.map { it.toUserAction() },
                    faceDetection.faceBoundingBox,
                    faceDetection.licenseExpired
                )
            }

            is Failure -> throw AnalysisException(ErrorResult.FaceAnalysis(faceDetection))
        }
    }

    /**
     * The face analyzer is not released here.
     */
    override fun release() {
    }
}
