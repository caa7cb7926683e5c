package com.lanlazo.misnap.workflow.fragment

import androidx.fragment.app.Fragment
import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.workflow.MiSnapWorkflowError
import com.lanlazo.misnap.workflow.util.toFinalResult
import com.lanlazo.misnap.workflow.view.CameraView

/**
 * What the face and barcode screens share: [cameraView]'s frames go to a controller for the
 * workflow's [settings], and its final result (with the session's video) or error goes to [model].
 * [licenseReason] finds a licence failure's reason in a controller error; other errors are analysis
 * errors.
 */
internal fun Fragment.analyzeCameraFrames(
    cameraView: CameraView,
    model: MiSnapWorkflowViewModel,
    settings: MiSnapSettings,
    licenseReason: (MiSnapController.ErrorResult) -> String?
): MiSnapController {
    val controller = MiSnapController(requireContext(), settings)
    // Observers bound to the view's lifecycle stop delivering once the view is destroyed.
    controller.frameResults.observe(viewLifecycleOwner) { result ->
        cameraView.stopRecording { model.postResults(toFinalResult(result, it)) }
    }
    controller.errors.observe(viewLifecycleOwner) { error ->
        model.postError(requireContext(), licenseReason(error)?.let { MiSnapWorkflowError.License(it) } ?: MiSnapWorkflowError.Analysis)
    }
    cameraView.start(viewLifecycleOwner, settings.camera, settings.useCase, { frame ->
        controller.analyzeFrame(frame).invokeOnCompletion { frame.close() }
    }) { model.postError(requireContext(), MiSnapWorkflowError.Camera) }
    return controller
}
