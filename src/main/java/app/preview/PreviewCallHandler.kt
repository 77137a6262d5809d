/*
 * Checks each incoming method call against a fixed set of names, reads the shared arguments on the
 * calling thread, and then hands everything to PreviewWork.run on the executor. The handler keeps
 * no state of its own. The caches, the open path set and the two Ref holders are passed through
 * unchanged to each queued task, so every task sees the same instances.
 */
package app.preview

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.SystemClock
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class PreviewCallHandler(
    private val session: StudioPreviewPreparation,
    private val executor: ExecutorService,
    private val handler: Handler,
    private val previewCaches: LinkedHashMap<String, PreviewCache>,
    private val sequenceCaches: LinkedHashMap<String, SequenceCache>,
    private val openPaths: LinkedHashSet<String>,
    private val retrieverRef: Ref.ObjectRef<MediaMetadataRetriever?>,
    private val sequenceRef: Ref.ObjectRef<Any?>,
) : A2.s_2 {
    override fun onMethodCall(call: A2.q_2, result: A2.t_2) {
        val supportedMethods =
            setOf(
                "metadata",
                "frame",
                "previewRgba",
                "previewPrepare",
                "previewStatus",
                "previewRelease",
                "close",
                "sequenceOpen",
                "sequenceSample",
                "sequenceClose",
            )
        // Any unsupported name is answered with result.c() and returns before any argument is read
        // or any work is queued.
        if (call.a !in supportedMethods) {
            result.c()
            return
        }
        val path = call.a("path") as String?
        val timeMs = (call.a("timeMs") as Number?)?.toLong() ?: 0L
        val maxSize = (call.a("maxSize") as Number?)?.toInt() ?: 640
        // This is true only for previewRgba, and only when the argument is exactly Boolean true;
        // the string "true" or null gives false.
        val fastPreview =
            call.a == "previewRgba" && call.a("fastPreview") == true
        // This is captured before queueing, so any duration derived from it downstream includes
        // the time spent waiting in the executor.
        val started = SystemClock.elapsedRealtime()
        val isPrewarm = call.a == "previewRgba"
        // The request counter is incremented on the calling thread, before the work is queued, and
        // only for previewRgba.
        if (isPrewarm) session.requests.incrementAndGet()
        // The actual work runs off the calling thread.
        executor.execute {
            PreviewWork.run(
                call,
                session,
                handler,
                previewCaches,
                timeMs,
                path,
                sequenceCaches,
                openPaths,
                retrieverRef,
                sequenceRef,
                maxSize,
                fastPreview,
                started,
                isPrewarm,
                result,
            )
        }
    }
}
