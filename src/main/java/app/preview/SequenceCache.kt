package app.preview

import android.media.MediaMetadataRetriever
import com.google.crypto.tink.shaded.protobuf.j0_2

class SequenceCache(path: String) {
    private val retriever = MediaMetadataRetriever().apply { setDataSource(path) }
    private val frames = HashMap<Pair<Long, Int>, RgbaFrame>()

    fun sample(timeUs: Long, maxSize: Int) =
        frames.getOrPut(timeUs to maxSize) { j0_2.rgbaAt(retriever, timeUs, MediaMetadataRetriever.OPTION_CLOSEST, maxSize) }

    fun close() = retriever.release()
}
