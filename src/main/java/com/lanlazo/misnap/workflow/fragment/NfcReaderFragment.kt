package com.lanlazo.misnap.workflow.fragment

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanlazo.misnap.workflow.MiSnapFinalResult
import com.lanlazo.misnap.workflow.R
import com.lanlazo.misnap.workflow.binding.ReadingProgressBinding
import com.lanlazo.misnap.workflow.util.NfcAnimationResolver
import com.lanlazo.misnap.workflow.util.ViewBindingUtil

/**
 * The NFC reading screen: where to hold the phone against the document, and the animation of the
 * reading [stage]. The document type comes from the workflow's settings and the MRZ from the
 * document captured before; without either the screen shows no guidance.
 */
class NfcReaderFragment : Fragment(R.layout.reading_progress) {

    enum class Stage { SEARCHING, READING, SUCCESS, FAILURE }

    val binding by ViewBindingUtil.viewBinding(this, ReadingProgressBinding::bind)

    var stage: Stage = Stage.SEARCHING
        set(value) {
            field = value
            // Before onViewCreated, and after the view is destroyed, the binding can't be read.
            // onViewCreated shows whatever stage was set in the meantime.
            if (view != null) showStage()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showStage()
    }

    private fun showStage() {
        val model = ViewModelProvider(requireActivity())[MiSnapWorkflowViewModel::class.java]
        // When the settings or the MRZ are missing, the views are left untouched, so the layout's
        // own content or the last stage stays on screen.
        val docType = model.settings.value?.nfc?.advanced?.docType ?: return
        val mrz = (model.cachedFinalResult as? MiSnapFinalResult.DocumentSession)?.mrz ?: return
        val messageId = NfcAnimationResolver.getSearchInstructionMessageId(requireContext(), docType, mrz)
        // An id of 0 means there is no instruction for this document. The text is cleared instead,
        // because getString(0) throws.
        binding.scanInstructions.text = if (messageId != 0) getString(messageId) else null
        // Each stage sets a new drawable, so its animation has to be started again. A drawable
        // that isn't Animatable stays still.
        binding.scanAnimation.setImageResource(NfcAnimationResolver.getAnimationDrawableId(requireContext(), docType, mrz, stage))
        (binding.scanAnimation.drawable as? Animatable)?.start()
    }
}
