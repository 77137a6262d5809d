/*
 * Carries a frame's dimensions, its RGBA byte buffer and its timestamp as plain data.
 */
package app.preview

data class PreparedFrame(
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
    val timeUs: Long,
)
