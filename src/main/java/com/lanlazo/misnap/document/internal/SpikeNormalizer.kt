package com.lanlazo.misnap.document.internal

/**
 * Tells a sudden pass from a steady one: after a value below [threshold], the next [maxNumSpikes]
 * values at or above it are spikes; one more in a row confirms the rise.
 */
internal class SpikeNormalizer(private val threshold: Int, private val maxNumSpikes: Int) {
    private var risingFromBelow = false
    private var valuesAbove = 0

    fun isSpike(value: Int): Boolean {
        if (value < threshold) {
            risingFromBelow = true
            valuesAbove = 0
            return false
        }
        if (!risingFromBelow) return false
        valuesAbove++
        if (valuesAbove <= maxNumSpikes) return true
        risingFromBelow = false
        return false
    }
}
