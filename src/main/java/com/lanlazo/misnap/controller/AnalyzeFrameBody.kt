/*
 * Decodes JPEG frames where possible and runs each frame through the controller's analyzer. It
 * then posts failure feedback, holds results back during an optional delay, or logs the result and
 * hands it on. The delay state lives on MiSnapController: delayLaunched keeps the timer from
 * launching twice, and a main-scope coroutine sets delayElapsed once delayMillis has passed.
 */
package com.lanlazo.misnap.controller

import android.graphics.ImageFormat
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult
import com.lanlazo.misnap.controller.document.AlignmentController
import com.lanlazo.misnap.controller.document.AnalysisException
import com.lanlazo.misnap.controller.document.PositionController
import com.lanlazo.misnap.controller.document.StillCaptureController
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.FrameUtil

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one frame through the analysis pipeline.
 *
 * If [forceCapture] is true, the analysis delay is skipped and the result is always processed.
 */
internal suspend fun analyzeFrameBody(
    frame: Frame,
    controller: MiSnapController,
    forceCapture: Boolean,
) {
    val analyzeFrame = if (frame.imageFormat == ImageFormat.JPEG) {
        // A null decode result falls back to analyzing the original JPEG frame.
        FrameUtil.decodeJpgFrame(frame) ?: frame
    } else {
        frame
    }

    val result = try {
        controller.controller.analyze(analyzeFrame)
    } catch (e: AnalysisException) {
        // A failure becomes posted feedback and ends this frame before any logging or result
        // handling.
        controller.feedbackLiveData.postValue(e.toFeedbackResult())
        return
    }

    // Results are held back only while a positive delay is still running, no user action is
    // requested, and capture is not forced. A delayMillis of 0 skips this block.
    if (
        controller.delayMillis > 0 &&
        !controller.delayElapsed &&
        result.action == FeedbackResult.UserAction.NONE &&
        !forceCapture
    ) {
        if (!controller.delayLaunched) {
            controller.delayLaunched = true
            MainScope().launch {
                delay(controller.delayMillis)
                controller.delayElapsed = true
            }
        }

        // Until the delay has elapsed, document controllers only ask the user to hold still.
        if (
            controller.controller is PositionController ||
            controller.controller is AlignmentController ||
            controller.controller is StillCaptureController
        ) {
            controller.logUxpEvent(
                "SMCUA",
                FeedbackResult.UserAction.Document.HOLD_STILL,
            )
            controller.postControllerFeedbackResult(
                FeedbackResult(FeedbackResult.UserAction.Document.HOLD_STILL),
            )
        }
        return
    }

    controller.logUxpEvent("SMCUA", result.action)
    controller.handleControllerResult(analyzeFrame, result, forceCapture)
}
