package com.lanlazo.misnap.document

import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck

/**
 * Results of the image quality analysis of a single frame.
 *
 * @property passedDocumentChecks checks that passed
 * @property skippedDocumentChecks checks that were skipped in the analysis
 * @property fourCorners four corner coordinates of the document
 * @property glareCorners four corners of the bounding box that encloses any detected glare
 * @property extractedData MRZ data read from the document, if any
 */
data class IqaAnalyzerResult(
        val passedDocumentChecks: List<DocumentCheck> = emptyList(),
        val skippedDocumentChecks: List<DocumentCheck> = emptyList(),
        val fourCorners: Array<IntArray> = emptyArray(),
        val glareCorners: Array<IntArray> = emptyArray(),
        val extractedData: Mrz? = null
)
