/*
 * Releases everything held for previews. It closes every preview cache and sequence cache before
 * clearing its map, empties the open path set, releases the retriever, and nulls both Ref holders.
 * Closing comes before clearing so that no cache is dropped while still open.
 */
package app.preview

import android.media.MediaMetadataRetriever
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

class PreviewReleaseTask(
    private val previewCaches: LinkedHashMap<String, PreviewCache>,
    private val openPaths: LinkedHashSet<String>,
    private val sequenceCaches: LinkedHashMap<String, SequenceCache>,
    private val retrieverRef: Ref.ObjectRef<MediaMetadataRetriever?>,
    private val sequenceRef: Ref.ObjectRef<Any?>,
) : Runnable {
    override fun run() {
        previewCaches.values.forEach(PreviewCache::close)
        previewCaches.clear()
        openPaths.clear()
        sequenceCaches.values.forEach(SequenceCache::close)
        sequenceCaches.clear()
        retrieverRef.element?.release()
        retrieverRef.element = null
        sequenceRef.element = null
    }
}
