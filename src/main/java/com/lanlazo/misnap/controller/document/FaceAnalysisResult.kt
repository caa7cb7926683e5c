/*
 * Carries one face frame's outcome: the frame to use, the action, all unmet-check warnings, the
 * face bounding box and the license-expiry flag.
 */
package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.core.Frame

internal class FaceAnalysisResult(
    val frame: Frame,
    userAction: MiSnapController.FeedbackResult.UserAction,
    val warnings: List<MiSnapController.FeedbackResult.UserAction>,
    val faceBoundingBox: Array<IntArray>,
    val licenseExpired: Boolean
) : AnalysisResult(userAction)
