package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController

/**
 * Result of analyzing a single [Frame].
 *
 * @property action What the user should do next
 */
sealed class AnalysisResult(
    val action: MiSnapController.FeedbackResult.UserAction
)
