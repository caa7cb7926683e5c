/*
 * Holds one frame's document analysis outcome: a user action plus optional quality results,
 * warnings, corners, MRZ data and license status.
 */
package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer

/**
 * Every field except licenseExpired has a default; the action is passed to AnalysisResult and
 * defaults to NOT_FOUND.
 */
class DocumentAnalysisResult(
    userAction: UserAction = UserAction.Document.NOT_FOUND,
    val iqasResult: MiSnapDocumentAnalyzer.Result.Processed.DocumentIqasResult? = null,
    val warnings: List<UserAction> = emptyList(),
    val fourCorners: Array<IntArray> = emptyArray(),
    val glareCorners: Array<IntArray> = emptyArray(),
    val mrz: Mrz? = null,
    val licenseExpired: Boolean
) : AnalysisResult(userAction)
