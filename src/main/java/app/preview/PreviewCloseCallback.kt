/*
 * Tears down a preview session. b() closes the session first, then queues a PreviewReleaseTask and
 * shuts the executor down. Because shutdown follows execute, tasks already queued and the release
 * task still run, but no new tasks are accepted afterwards. a() does nothing.
 */
package app.preview

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import android.media.MediaMetadataRetriever

class PreviewCloseCallback(
    private val session: StudioPreviewPreparation,
    private val executor: ExecutorService,
    private val previewCaches: LinkedHashMap<String, PreviewCache>,
    private val openPaths: LinkedHashSet<String>,
    private val sequenceCaches: LinkedHashMap<String, SequenceCache>,
    private val retrieverRef: Ref.ObjectRef<MediaMetadataRetriever?>,
    private val sequenceRef: Ref.ObjectRef<Any?>,
) : r2.b_2 {
    override fun b() {
        session.close()
        val releaseTask =
            PreviewReleaseTask(
                previewCaches,
                openPaths,
                sequenceCaches,
                retrieverRef,
                sequenceRef,
            )
        executor.execute(releaseTask)
        executor.shutdown()
    }

    override fun a() {
    }
}
