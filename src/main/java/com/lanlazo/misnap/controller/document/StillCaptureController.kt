package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame

/**
 * Document capture by the user's press: [documentController] guides the user, and a document that
 * needs nothing more asks for the manual button instead of being captured.
 */
class StillCaptureController(private val documentController: FrameAnalyzer) : FrameAnalyzer {
    override suspend fun analyze(frame: Frame): AnalysisResult {
        val result = documentController.analyze(frame)
        // Only a document result with NONE is rewritten; other actions and other result types pass
        // through, so guidance still shows.
        return if (result is DocumentAnalysisResult && result.action == UserAction.NONE) {
            // Everything but the action is carried over unchanged.
            DocumentAnalysisResult(
                UserAction.Document.PRESS_MANUAL_BUTTON,
                result.iqasResult,
                result.warnings,
                result.fourCorners,
                result.glareCorners,
                result.mrz,
                result.licenseExpired
            )
        } else {
            result
        }
    }

    override fun release() {
        documentController.release()
    }
}
