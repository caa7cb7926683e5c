package com.lanlazo.misnap.document.internal

/**
 * Tells a sudden jump in a passing value from a steady level. It sees only values that passed
 * [threshold]; one that moves away from the last accepted value by more than the threshold itself
 * is a spike, and after [maxNumSpikes] spikes in a row the new level is accepted.
 */
internal class SpikeNormalizer(private val threshold: Int, private val maxNumSpikes: Int) {
    private var accepted: Int? = null
    private var spikes = 0

    fun isSpike(value: Int): Boolean {
        val level = accepted
        // The first value, a value within the threshold, or the value after maxNumSpikes
        // rejections in a row becomes the new level. With threshold 50 and maxNumSpikes 2, after
        // 100 the values 300 and 310 are spikes and 320 is accepted.
        if (level == null || Math.abs(value - level) <= threshold || spikes >= maxNumSpikes) {
            accepted = value
            spikes = 0
            return false
        }
        spikes++
        return true
    }
}
