/*
 * Bundles a width and height with three integer arrays named y, u and v.
 */
package app.preview

data class PixelPlan(
    val width: Int,
    val height: Int,
    val y: IntArray,
    val u: IntArray,
    val v: IntArray,
)
