package com.lanlazo.misnap.workflow.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.document.MiSnapBarcodeAnalyzer
import com.lanlazo.misnap.workflow.MiSnapWorkflowError
import com.lanlazo.misnap.workflow.R
import com.lanlazo.misnap.workflow.util.BundleResourceUtil
import com.lanlazo.misnap.workflow.util.ViewBindingUtil

/**
 * The barcode analysis screen: the camera, its torch and the recording icon, as on the face
 * screen; the camera's frames go to a controller for the workflow's settings, and its final result
 * or error goes to the workflow's view model. The recording icon's drawable and animation ids may
 * be given in the arguments, in a bundle under [RECORDING_ICON].
 */
class BarcodeAnalysisFragment : Fragment(R.layout.misnap_fragment_barcode_analysis) {

    val binding by ViewBindingUtil.viewBinding(this, BarcodeAnalysisViewBinder)

    var torchObserver: Observer<Boolean>? = null

    private var controller: MiSnapController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this screen shares settings and results with the workflow's
        // other screens.
        val model = ViewModelProvider(requireActivity())[MiSnapWorkflowViewModel::class.java]
        // Without settings, a settings-state error is posted and the camera never starts.
        val settings = model.settings.value ?: return model.postError(requireContext(), MiSnapWorkflowError.SettingState)
        // Only a licence failure from barcode analysis becomes a licence error. Every other
        // controller error is posted as Analysis.
        controller = analyzeCameraFrames(binding.cameraView, model, settings) {
            ((it as? MiSnapController.ErrorResult.BarcodeAnalysis)?.failure as? MiSnapBarcodeAnalyzer.Result.Failure.License)?.reason
        }
        BarcodeTorchObserverSetup(settings, this, model, RECORDING_ICON)()
    }

    override fun onDestroyView() {
        // The controller lives with the view. A recreated view builds a new one in onViewCreated.
        controller?.release()
        super.onDestroyView()
    }

    /**
     * settings is not read. The id comes only from the arguments' bundle under key.
     */
    fun getRecordingDrawableId(@Suppress("UNUSED_PARAMETER") settings: MiSnapSettings, key: String): Int? =
        BundleResourceUtil.getInteger(DRAWABLE_ID, arguments?.getBundle(key))

    fun getRecordingAnimationId(@Suppress("UNUSED_PARAMETER") settings: MiSnapSettings, key: String): Int? =
        BundleResourceUtil.getInteger(ANIMATION_ID, arguments?.getBundle(key))

    /** Switches the camera's torch as the torch view asks. */
    fun generateTorchEventObserver(
        @Suppress("UNUSED_PARAMETER") settings: MiSnapSettings,
        @Suppress("UNUSED_PARAMETER") model: MiSnapWorkflowViewModel
    ): Observer<Boolean> = Observer { binding.cameraView.setTorch(it) }

    companion object {
        /**
         * The key of the arguments bundle that holds the recording icon's ids.
         */
        const val RECORDING_ICON = "recordingIcon"
        const val DRAWABLE_ID = "drawableId"
        const val ANIMATION_ID = "animationId"
    }
}
