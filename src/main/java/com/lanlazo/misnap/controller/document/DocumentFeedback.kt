package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.core.DocumentIqaCheck
import com.lanlazo.misnap.core.DocumentIqaCheck.*
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck
import com.lanlazo.misnap.document.MiSnapDocumentAnalyzer.Result.Processed.DocumentCheck.*

/**
 * Maps a document IQA check to the user action that addresses it.
 */
fun DocumentIqaCheck.toUserAction(): UserAction = when (this) {
    // There is no else branch, so a new DocumentIqaCheck must get an action here before this
    // compiles.
    FOUR_CORNER_CONFIDENCE, EXTRACTION_CONFIDENCE -> UserAction.Document.NOT_FOUND
    SHARP_ENOUGH -> UserAction.Document.HOLD_STILL
    NOT_TOO_DARK -> UserAction.Document.TOO_DARK
    NOT_TOO_BRIGHT -> UserAction.Document.TOO_BRIGHT
    WITHIN_BOUNDS -> UserAction.Document.TOO_CLOSE
    CLOSE_ENOUGH -> UserAction.Document.TOO_FAR // for checking horizontal fill
    GOOD_ANGLE -> UserAction.Document.STRAIGHTEN
    PLAIN_BACKGROUND -> UserAction.Document.USE_PLAIN_BACKGROUND
    GOOD_CONTRAST -> UserAction.Document.USE_DARK_BACKGROUND // min contrast
    CORRECT_DOCUMENT -> UserAction.Document.WRONG_DOCUMENT
    NO_GLARE -> UserAction.Document.REDUCE_GLARE
}

/**
 * Keeps the receiver's order, so a prioritized list stays prioritized. Unlike isMet, this checks
 * against passed checks through isMetByPass.
 */
fun List<DocumentIqaCheck>.unmetChecks(
    acceptableResults: List<DocumentCheck>
): List<DocumentIqaCheck> =
    filterUnmet(acceptableResults)

/**
 * Uses isMetByIqa, which maps fewer checks than isMetByPass. GOOD_ANGLE, for example, is never met
 * here even when its checks are listed.
 */
fun DocumentIqaCheck.isMet(
    acceptableResults: List<DocumentCheck>
): Boolean =
    isMetByIqa(acceptableResults)

private fun List<DocumentIqaCheck>.filterUnmet(acceptableResults: List<DocumentCheck>) =
    asSequence()
        .filterNot { it.isMetByPass(acceptableResults) }
        .toList()

// A check is met when its corresponding "document check" is in the given list. Checks without
// such a counterpart are never met here.
private fun DocumentIqaCheck.isMetByIqa(
    acceptableResults: List<DocumentCheck>
): Boolean =
    when(this) {
        SHARP_ENOUGH -> IS_WITHIN_MIN_SHARPNESS
        NOT_TOO_DARK -> IS_WITHIN_MIN_BRIGHTNESS
        NOT_TOO_BRIGHT -> IS_WITHIN_MAX_BRIGHTNESS
        NO_GLARE -> IS_WITHIN_MAX_GLARE
        EXTRACTION_CONFIDENCE -> IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
        else -> return false
    }.let { acceptableResults.contains(it) }

// A check is met when all of its corresponding "document checks" are in the given list
private fun DocumentIqaCheck.isMetByPass(
    acceptableResults: List<DocumentCheck>
): Boolean {
    // There is no else branch, so every DocumentIqaCheck needs a case here. A new one without a
    // mapping fails to compile.
    return when (this) {
        FOUR_CORNER_CONFIDENCE -> IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE
        SHARP_ENOUGH -> IS_WITHIN_MIN_SHARPNESS
        NOT_TOO_DARK -> IS_WITHIN_MIN_BRIGHTNESS
        NOT_TOO_BRIGHT -> IS_WITHIN_MAX_BRIGHTNESS

        WITHIN_BOUNDS -> IS_WITHIN_MIN_PADDING
        CLOSE_ENOUGH -> IS_WITHIN_MIN_HORIZONTAL_FILL // true when fill >= minimum
        // Needs both skew and rotation in the list. It returns directly because the let below
        // tests a single value.
        GOOD_ANGLE -> {
            val skew = IS_WITHIN_MAX_SKEW_ANGLE // true when skew <= maximum
            val rotation = IS_WITHIN_MAX_ROTATION_ANGLE // true when rotation <= maximum
            return (acceptableResults.contains(skew) && acceptableResults.contains(rotation))
        }

        PLAIN_BACKGROUND -> IS_WITHIN_MAX_BUSY_BACKGROUND
        GOOD_CONTRAST -> IS_WITHIN_MIN_CONTRAST
        CORRECT_DOCUMENT -> IS_CORRECT_DOCUMENT
        NO_GLARE -> IS_WITHIN_MAX_GLARE
        EXTRACTION_CONFIDENCE -> IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
    }.let { acceptableResults.contains(it) }
}
