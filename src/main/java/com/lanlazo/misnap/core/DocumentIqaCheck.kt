package com.lanlazo.misnap.core

/**
 * Image quality requirements of a document capture, each answered by one or more document checks.
 */
enum class DocumentIqaCheck {
    /**
     * The order here is not the feedback order; DocumentAnalysisSettings.getPrioritizedIqaChecks
     * sets that.
     */
    FOUR_CORNER_CONFIDENCE,
    EXTRACTION_CONFIDENCE,
    SHARP_ENOUGH,
    NOT_TOO_DARK,
    NOT_TOO_BRIGHT,
    WITHIN_BOUNDS,
    CLOSE_ENOUGH,
    GOOD_ANGLE,
    PLAIN_BACKGROUND,
    GOOD_CONTRAST,
    CORRECT_DOCUMENT,
    NO_GLARE
}
