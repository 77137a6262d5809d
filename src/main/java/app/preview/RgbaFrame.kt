/*
 * Holds a timestamped RGBA frame; its toString prints every byte of the buffer, not the array
 * reference.
 */
package app.preview

import java.util.Arrays

data class RgbaFrame(
    val timeUs: Long,
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
) {
    override fun toString() =
        "Frame(timeUs=$timeUs, width=$width, height=$height, rgba=${Arrays.toString(rgba)})"
}
