/*
 * Combines several detection nodes into one whose bounds slots are its children's slots laid end
 * to end, in constructor order. The constructor flattens every child's leaves and sums their
 * bounds counts, so a parent can index one shared bounds array. detect returns the first child
 * result that is not NO_MATCH.
 */
package com.lanlazo.misnap.detector

import com.lanlazo.misnap.detector.internal.HaarCascadeNativeWrapper

internal class CompositeDetector(vararg detectors: DetectionNode) : DetectionNode {

    private val children = ArrayList<DetectionNode>()
    private val leaves = ArrayList<SingleDetector>()
    private val cascades = ArrayList<HaarCascadeNativeWrapper>()
    private val boundsCount: Int

    init {
        var count = 0
        for (detector in detectors) {
            children.add(detector)
            for (leaf in detector.getLeaves()) {
                leaves.add(leaf)
                cascades.add(leaf.getCascade())
            }
            count += detector.getBoundsCount()
        }
        boundsCount = count
    }

    override fun getBoundsCount(): Int = boundsCount
    override fun getLeaves(): ArrayList<SingleDetector> = leaves

    override fun detect(bounds: Array<Array<IntArray>>, index: Int): String {
        var index = index
        for (detector in children) {
            val detection = detector.detect(bounds, index)
            // Advances past this child's slots even on a miss, so the next child reads its own
            // slice; e.g. children with counts 1 and 2 start at index and index+1.
            index += detector.getBoundsCount()
            if (detection != "NO_MATCH") {
                return detection
            }
        }
        return "NO_MATCH"
    }
}
