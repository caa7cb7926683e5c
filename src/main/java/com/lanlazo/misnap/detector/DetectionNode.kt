package com.lanlazo.misnap.detector

/**
 * A node of the detector tree: a single cascade or a group of nodes. Each leaf reads one slot of
 * the per-cascade bounds, so a node covers as many slots as it has leaves.
 */
internal interface DetectionNode {
    /**
     * Slots this node reads, equal to getLeaves().size. The next sibling's slots start that many
     * slots later.
     */
    fun getBoundsCount(): Int

    fun getLeaves(): List<SingleDetector>

    /**
     * The label of what the node finds in the bounds from slot [index] on, or "NO_MATCH".
     */
    fun detect(bounds: Array<Array<IntArray>>, index: Int): String
}
