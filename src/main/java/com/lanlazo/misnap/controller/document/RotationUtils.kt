/*
 * Converts between rotation angles and upside-down or quarter-turn flags, and remaps four corner
 * points within a width-by-height frame by 90, 180 or 270 degrees.
 */
package com.lanlazo.misnap.controller.document

internal object RotationUtils {

    /**
     * Both 180 and 270 count as upside down; 0 and 90 do not.
     */
    fun isUpsideDown(rotationAngle: Int): Boolean =
        rotationAngle >= 180

    fun angleFor(upsideDown: Boolean, quarterTurn: Boolean): Int {
        var rotationAngle = 0
        if (upsideDown) {
            rotationAngle += 180
        }
        if (quarterTurn) {
            rotationAngle += 90
        }
        return rotationAngle
    }

    // Each corner is replaced by a new point array; the original point arrays are left untouched
    fun rotateCorners(fourCorners: Array<IntArray>, rotationAngle: Int, width: Int, height: Int): Array<IntArray> {
        // Any other angle leaves the points as they are; the outer array itself is overwritten and
        // returned.
        when (rotationAngle) {
            90 -> {
                for (point in 0..3) {
                    // With height 50, the point (10, 20) becomes (30, 10).
                    fourCorners[point] = intArrayOf(height - fourCorners[point][1], fourCorners[point][0])
                }
            }
            180 -> {
                for (point in 0..3) {
                    fourCorners[point] = intArrayOf(width - fourCorners[point][0], height - fourCorners[point][1])
                }
            }
            270 -> {
                for (point in 0..3) {
                    fourCorners[point] = intArrayOf(fourCorners[point][1], width - fourCorners[point][0])
                }
            }
        }
        return fourCorners
    }
}
