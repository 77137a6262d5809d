/*
 * Keeps its own retriever open on one path and stores each RGBA sample under its time and maxSize,
 * so a repeated sample is never decoded again; close releases the retriever but keeps the stored
 * samples.
 */
package app.preview

import android.media.MediaMetadataRetriever

class SequenceCache(path: String) {
    private val retriever = MediaMetadataRetriever().apply { setDataSource(path) }
    private val frames = HashMap<Pair<Long, Int>, RgbaFrame>()

    fun sample(timeUs: Long, maxSize: Int) =
        frames.getOrPut(timeUs to maxSize) { PreviewWork.rgbaAt(retriever, timeUs, MediaMetadataRetriever.OPTION_CLOSEST, maxSize) }

    fun close() = retriever.release()
}
