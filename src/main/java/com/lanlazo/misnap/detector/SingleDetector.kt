/*
 * A leaf node owning one cascade. It reads only the bounds entry at its given index and returns
 * its label when the classifier accepts those boxes, NO_MATCH otherwise. It lists itself as its
 * only leaf.
 */
package com.lanlazo.misnap.detector

import com.lanlazo.misnap.detector.internal.HaarCascadeNativeWrapper

internal class SingleDetector(
    private val cascade: HaarCascadeNativeWrapper,
    private val classifier: BoundsClassifier,
    private val label: String,
) : DetectionNode {

    private val leaves = listOf(this)

    override fun detect(bounds: Array<Array<IntArray>>, index: Int): String {
        return if (classifier.matches(bounds[index])) label
        else "NO_MATCH"
    }

    override fun getBoundsCount(): Int = 1
    override fun getLeaves() = leaves

    fun getCascade(): HaarCascadeNativeWrapper {
        return cascade
    }
}
