/*
 * Builds the preview plug-in's state once and hands the same maps, path set and refs to both the
 * call handler and the close callback, so whatever a call opens the close path can find and
 * release.
 */
package app.preview

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import app.compose.CombinedHandler
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/** The plug-in the host registers: the call handler and close callback over one shared state. */
class PreviewPlugin(context: Context) : CombinedHandler {
    private val session = StudioPreviewPreparation(context.cacheDir)
    /**
     * All call work shares this one thread, so the maps, set and refs below are touched by one
     * call at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val previewCaches = LinkedHashMap<String, PreviewCache>()
    private val sequenceCaches = LinkedHashMap<String, SequenceCache>()
    private val openPaths = LinkedHashSet<String>()
    /**
     * The retriever PreviewWork reuses across calls; sequenceRef holds the path its data source
     * was last set to.
     */
    private val retrieverRef = Ref.ObjectRef<MediaMetadataRetriever?>()
    private val sequenceRef = Ref.ObjectRef<Any?>()
    /**
     * Replies are posted through this main-looper Handler.
     */
    private val handler = PreviewCallHandler(session, executor, Handler(Looper.getMainLooper()), previewCaches, sequenceCaches, openPaths, retrieverRef, sequenceRef)
    private val lifecycle = PreviewCloseCallback(session, executor, previewCaches, openPaths, sequenceCaches, retrieverRef, sequenceRef)

    override fun onMethodCall(call: A2.q_2, result: A2.t_2) = handler.onMethodCall(call, result)

    override fun a() = lifecycle.a()

    override fun b() = lifecycle.b()
}
