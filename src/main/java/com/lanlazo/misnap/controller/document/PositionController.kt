package com.lanlazo.misnap.controller.document

import android.content.Context
import com.lanlazo.misnap.controller.MiSnapController
import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Frame
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.document.DocumentAnalysisSettings
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer

/**
 * Analyzes a [Frame] to find a document and determine if it is in position.
 *
 * By default it makes a new instance of [MiSnapDocumentAnalyzer], passing the appropriate settings
 * and license to the analyzer.
 *
 * [analyze] returns [DocumentAnalysisResult]. Access additional information with [iqasResult],
 * [warnings], [fourCorners], [glareCorners], [mrz], and [licenseExpired].
 *
 * [analyze] can throw an [AnalysisException] from a [MiSnapDocumentAnalyzer.Result.Failure],
 * containing a [MiSnapController.ErrorResult.DocumentAnalysis] exception.
 *
 * [includeIqas] indicates whether to include the image quality (IQA) results with the analysis.
 */
class PositionController(
    activityContext: Context,
    private val settings: MiSnapSettings.Analysis.Document,
    private val license: String,
    private val includeIqas: Boolean = true,
    private val analyzer: MiSnapDocumentAnalyzer = MiSnapDocumentAnalyzer(activityContext, settings, license)
) : FrameAnalyzer {
    override suspend fun analyze(frame: Frame): DocumentAnalysisResult {
        val analysisResult = analyzer.analyze(frame)

        // A failed analysis gives no feedback. It is thrown as an AnalysisException for the caller
        // to handle as an error.
        val result = when (analysisResult) {
            is MiSnapDocumentAnalyzer.Result.Failure -> throw AnalysisException(
                MiSnapController.ErrorResult.DocumentAnalysis(analysisResult)
            )
            is MiSnapDocumentAnalyzer.Result.Processed -> analysisResult
        }

        // The list order is the priority: the first unmet check in this order decides the user
        // action.
        val iqaChecks = DocumentAnalysisSettings.getPrioritizedIqaChecks(settings.advanced)

        var warnings = emptyList<UserAction>()
        // Checks missing from passedDocumentChecks are unmet. Unmet checks that isMet finds in
        // skippedDocumentChecks give no warning and never become the action. If every unmet check
        // is like that, the action is NOT_FOUND. If nothing is unmet, the action is NONE.
        val action = iqaChecks.unmetChecks(result.passedDocumentChecks)
            .takeIf { it.isNotEmpty() }
            .let { unmetCheckList ->
                unmetCheckList?.let {
                    warnings = it
                        .filter { check -> !check.isMet(result.skippedDocumentChecks) }
                        .map { check -> check.toUserAction() }

                    (it
                        .firstOrNull { check -> !check.isMet(result.skippedDocumentChecks) }
                        ?.toUserAction()
                        ?: UserAction.Document.NOT_FOUND)
                }
                    ?: UserAction.NONE
            }
            .takeUnless {
                // For an MRZ document type with extraction REQUIRED, a missing MRZ overrides any
                // other action, even NONE. The warnings are not recomputed.
                DocumentAnalysisSettings.requireDocType(settings.advanced).isMrzDocument() &&
                    DocumentAnalysisSettings.getDocumentExtractionRequirement(settings) == MiSnapSettings.Analysis.Document.ExtractionRequirement.REQUIRED &&
                    result.extractedData == null
            }
            ?: UserAction.Document.MRZ_NOT_FOUND

        // The MRZ is dropped when the extraction requirement is NONE, even if the analyzer
        // extracted one.
        return DocumentAnalysisResult(
            userAction = action,
            iqasResult = if (includeIqas) result.documentIqasResult else null,
            // An action without any warnings is reported as its own warning
            warnings = if (action != UserAction.NONE && warnings.isEmpty()) listOf(action) else warnings,
            fourCorners = result.fourCorners,
            glareCorners = result.glareCorners,
            mrz = if (DocumentAnalysisSettings.getDocumentExtractionRequirement(settings) !=
                MiSnapSettings.Analysis.Document.ExtractionRequirement.NONE
            ) result.extractedData else null,
            licenseExpired = result.licenseExpired
        )
    }

    override fun release() {
        analyzer.release()
    }
}
