package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.document.MiSnapBarcodeAnalyzer

/**
 * Reads a barcode from each [Frame]: NONE once one is read, otherwise NOT_FOUND, which is also its
 * own warning. A failed analysis is thrown as an [AnalysisException].
 */
class BarcodeController(private val analyzer: MiSnapBarcodeAnalyzer) : FrameAnalyzer {
    override suspend fun analyze(frame: Frame): BarcodeAnalysisResult =
        when (val result = analyzer.analyze(frame)) {
            is MiSnapBarcodeAnalyzer.Result.Failure -> throw AnalysisException(
                MiSnapController.ErrorResult.BarcodeAnalysis(result)
            )
            is MiSnapBarcodeAnalyzer.Result.Processed -> {
                // A read barcode needs no action and gives no warnings; otherwise NOT_FOUND is
                // both the action and the only warning.
                val action = if (result.barcode != null) UserAction.NONE else UserAction.Barcode.NOT_FOUND
                BarcodeAnalysisResult(action, if (action == UserAction.NONE) emptyList() else listOf(action),
                    result.barcode, result.licenseExpired)
            }
        }

    /**
     * The analyzer is passed in, and MiSnapController also uses it for document frames, so it is
     * not released here.
     */
    override fun release() {}
}

class BarcodeAnalysisResult(
    userAction: UserAction,
    val warnings: List<UserAction>,
    val barcode: Barcode?,
    val licenseExpired: Boolean
) : AnalysisResult(userAction)
