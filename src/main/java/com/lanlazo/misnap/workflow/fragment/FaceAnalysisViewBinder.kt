/*
 * Exposes the generated binding's bind call as a function value from an inflated view to the face
 * analysis binding.
 */
package com.lanlazo.misnap.workflow.fragment

import android.view.View
import com.lanlazo.misnap.workflow.databinding.MisnapFragmentFaceAnalysisBinding

internal object FaceAnalysisViewBinder
    : (View) -> MisnapFragmentFaceAnalysisBinding {
    override fun invoke(view: View): MisnapFragmentFaceAnalysisBinding =
        MisnapFragmentFaceAnalysisBinding.bind(view)
}
