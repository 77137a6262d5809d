/*
 * Pairs an Android media Image with its frame index and timestamp.
 */
package app.preview

import android.media.Image

data class ImageFrame(
    val index: Int,
    val image: Image,
    val timeUs: Long,
) {
    override fun toString() = "Frame(index=$index, image=$image, timeUs=$timeUs)"
}
