/*
 * Wraps a frame's failed analysis so it can be thrown, and turns it back into feedback that asks
 * the user for nothing.
 */
package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController.ErrorResult
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult

/**
 * A frame's analysis failed with [errorResult].
 */
class AnalysisException(val errorResult: ErrorResult) : Exception(errorResult.toString()) {
    fun toFeedbackResult(): FeedbackResult = FeedbackResult(FeedbackResult.UserAction.NONE, errorResult)
}
