/*
 * Wraps the generated binding's bind call as a function value that turns an inflated view into the
 * barcode analysis binding.
 */
package com.lanlazo.misnap.workflow.fragment

import android.view.View
import com.lanlazo.misnap.workflow.databinding.MisnapFragmentBarcodeAnalysisBinding

internal object BarcodeAnalysisViewBinder : (View) -> MisnapFragmentBarcodeAnalysisBinding {
    override fun invoke(view: View): MisnapFragmentBarcodeAnalysisBinding =
        MisnapFragmentBarcodeAnalysisBinding.bind(view)
}
