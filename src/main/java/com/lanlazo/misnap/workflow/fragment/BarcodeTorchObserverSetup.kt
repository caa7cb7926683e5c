/*
 * Prepares a barcode analysis fragment's view once it exists. When the camera settings call for a
 * recorded session, it starts camera recording and shows the recording icon. It then wires torch
 * events: the torch view's events go to an observer the fragment generates and keeps, and the
 * torch view observes the camera view's torch events. It reads viewLifecycleOwner, so it must run
 * after the fragment's view is created.
 */
package com.lanlazo.misnap.workflow.fragment

import com.lanlazo.misnap.camera.CameraSettings
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.workflow.util.BundleResourceUtil

internal class BarcodeTorchObserverSetup(private val settings: MiSnapSettings, private val fragment: BarcodeAnalysisFragment,
                                         private val model: MiSnapWorkflowViewModel,
                                         private val key: String) : () -> Unit {
    override fun invoke() {
        if (CameraSettings.shouldRecordSession(settings.camera.videoRecord)) {
            fragment.binding.cameraView.startRecording()
            val icon = fragment.binding.recordingIcon
            // The drawable and animation ids are each optional; a null id leaves the icon as it is
            // before start is called.
            fragment.getRecordingDrawableId(settings, key)?.let {
                icon.setDrawableId(it)
            }
            fragment.getRecordingAnimationId(settings, key)?.let {
                icon.setAnimation(BundleResourceUtil.loadAnimation(fragment.requireContext(), it))
            }
            icon.start()
        }

        fragment.generateTorchEventObserver(settings, model).also {
            fragment.binding.torchView.torchEvents.observe(fragment.viewLifecycleOwner, it)
            fragment.torchObserver = it
        }

        // This link is bound to the view lifecycle, so it stops when the view is destroyed.
        fragment.binding.torchView.observe(fragment.viewLifecycleOwner, fragment.binding.cameraView.torchEvents)
    }
}
