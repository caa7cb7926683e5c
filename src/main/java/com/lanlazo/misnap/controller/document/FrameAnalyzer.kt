package com.lanlazo.misnap.controller.document

import com.lanlazo.misnap.core.Frame

/**
 * Analyzes frames one at a time for a [com.lanlazo.misnap.controller.MiSnapController].
 */
interface FrameAnalyzer {
    /**
     * @throws AnalysisException when the frame cannot be analyzed
     */
    suspend fun analyze(frame: Frame): AnalysisResult

    /**
     * Frees the analyzer's resources; MiSnapController calls it from release.
     */
    fun release()
}
