/*
 * Converts each controller frame result variant into the matching final session result. The frame,
 * warnings, mibiData and licenseExpired are copied across, and the optional raw frame bytes are
 * passed through beside them.
 */
package com.lanlazo.misnap.workflow.util

import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.workflow.MiSnapFinalResult

fun toFinalResult(controllerResult: MiSnapController.FrameResult, frameData: ByteArray? = null) : MiSnapFinalResult {
    return when (controllerResult) {
        is MiSnapController.FrameResult.BarcodeAnalysis -> {
            MiSnapFinalResult.BarcodeSession(controllerResult.frame, frameData,
                    controllerResult.barcode, controllerResult.warnings, controllerResult.mibiData, controllerResult.licenseExpired)
        }
        is MiSnapController.FrameResult.DocumentAnalysis -> {
            // Only the document variant carries both mrz and barcode. The barcode variant has only
            // barcode, and the face variant has neither.
            MiSnapFinalResult.DocumentSession(controllerResult.frame, frameData,
                    controllerResult.mrz, controllerResult.barcode, controllerResult.warnings, controllerResult.mibiData, controllerResult.licenseExpired)
        }
        is MiSnapController.FrameResult.FaceAnalysis -> {
            MiSnapFinalResult.FaceSession(controllerResult.frame, frameData, controllerResult.warnings, controllerResult.mibiData, controllerResult.licenseExpired)
        }
    }
}
