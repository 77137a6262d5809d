/*
 * Does the work of each preview call and then answers it. run branches on the call's name a and
 * wraps the branch in runCatching, so every call posts exactly one reply on the handler: the value
 * through reply.a, or any thrown exception through reply.b. One retriever, kept in retrieverRef,
 * serves the direct calls and is re-pointed only when the path changes. frameAt and rgbaAt are
 * also the decoding steps for SequenceCache and StudioPreviewPreparation.
 */
package app.preview

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.*
import android.os.Handler
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** Every preview method's work, on the executor; the reply or error is posted on the handler. */
object PreviewWork {
    /**
     * timeMs, maxSize, fastPreview and the other call values arrive already read; when isPrewarm
     * is true, session.requests goes down by one once the reply is posted.
     */
    fun run(
        call: A2.q_2,
        session: StudioPreviewPreparation,
        handler: Handler,
        previewCaches: LinkedHashMap<String, PreviewCache>,
        timeMs: Long,
        path: String?,
        sequenceCaches: LinkedHashMap<String, SequenceCache>,
        openPaths: LinkedHashSet<String>,
        retrieverRef: Ref.ObjectRef<MediaMetadataRetriever?>,
        sequenceRef: Ref.ObjectRef<Any?>,
        maxSize: Int,
        fastPreview: Boolean,
        started: Long,
        isPrewarm: Boolean,
        reply: A2.t_2,
    ) {
        // Creates the retriever on first use and calls setDataSource only when the path differs
        // from the recorded one, so repeated calls on one video skip reopening it.
        fun retriever(path: String): MediaMetadataRetriever {
            val retriever = retrieverRef.element ?: MediaMetadataRetriever().also { retrieverRef.element = it }
            if (sequenceRef.element != path) retriever.setDataSource(path)
            sequenceRef.element = path
            return retriever
        }
        // Milliseconds become microseconds, the retriever's unit: 230 ms gives 230_000 us.
        val timeUs = timeMs * 1000
        val result = runCatching {
            // Only "close" runs without a path; every other name fails here with
            // IllegalArgumentException "No path given" when path is null, and that becomes an
            // error reply.
            val p = if (call.a == "close") "" else requireNotNull(path) { "No path given" }
            when (call.a) {
                "metadata" ->
                    mapOf("durationMs" to METADATA_KEY_DURATION, "width" to METADATA_KEY_VIDEO_WIDTH, "height" to METADATA_KEY_VIDEO_HEIGHT, "rotation" to METADATA_KEY_VIDEO_ROTATION)
                        .mapValues { retriever(p).extractMetadata(it.value)?.toLong() ?: 0 }
                "frame" ->
                    ByteArrayOutputStream().also { frameAt(retriever(p), timeUs, OPTION_CLOSEST, maxSize).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                "previewRgba" -> {
                    // A prepared preview is tried first: its cache gives the nearest stored frame,
                    // sized by the preview's last width and height. A preview prepared at 100 ms
                    // steps answers 230 ms with the frame at 200_000 us.
                    val preview = previewCaches[p]
                    val cached = preview?.cache?.getNearestFrame(timeUs)?.let { (frameUs, rgba) -> RgbaFrame(frameUs, preview.width, preview.height, rgba) }
                    // Without a cached frame, the video is decoded now; fastPreview asks for the
                    // closest sync frame instead of the exact closest one.
                    val frame = cached ?: rgbaAt(retriever(p), timeUs, if (fastPreview) OPTION_CLOSEST_SYNC else OPTION_CLOSEST, maxSize)
                    // elapsedMs counts from started, so it includes any wait before this call ran.
                    frame.toMap() + mapOf("cached" to (cached != null), "elapsedMs" to SystemClock.elapsedRealtime() - started)
                }
                "previewPrepare" -> {
                    // add returns false for a path already open, so a second prepare keeps the
                    // existing job instead of starting another.
                    if (openPaths.add(p)) previewCaches[p] = session.prepare(p, maxSize)
                    null
                }
                "previewStatus" -> {
                    val preview = previewCaches[p]
                    // An unprepared path reports state "none" and 0 frames; requests is the
                    // session-wide counter, not a per-path one.
                    mapOf("state" to (preview?.job?.state ?: "none"), "frames" to (preview?.cache?.frameCount() ?: 0), "requests" to session.requests.get())
                }
                "previewRelease" -> {
                    // Closing the cache cancels its job and closes the file cache; an unknown path
                    // does nothing and still gets a null reply.
                    previewCaches.remove(p)?.close()
                    openPaths.remove(p)
                    null
                }
                "close" -> PreviewReleaseTask(previewCaches, openPaths, sequenceCaches, retrieverRef, sequenceRef).run().let { null }
                "sequenceOpen" -> sequenceCaches.getOrPut(p) { SequenceCache(p) }.let { null }
                "sequenceSample" -> checkNotNull(sequenceCaches[p]) { "Sequence not open" }.sample(timeUs, maxSize).toMap()
                else -> sequenceCaches.remove(p)?.close().let { null } // sequenceClose
            }
        }
        // A failure's toString becomes the message under code "error", with null details.
        handler.post { result.fold(reply::a) { reply.b("error", it.toString(), null) } }
        if (isPrewarm) session.requests.decrementAndGet()
    }

    /** The frame at timeUs, its longer side scaled to at most maxSize. */
    fun frameAt(retriever: MediaMetadataRetriever, timeUs: Long, option: Int, maxSize: Int): Bitmap {
        // A null frame from the retriever becomes an IllegalStateException naming the time.
        val frame = retriever.getFrameAtTime(timeUs, option) ?: error("No frame at $timeUs us")
        // scale never exceeds 1, so small frames are not enlarged: a 4x2 frame with maxSize 2
        // gives 0.5 and a 2x1 result.
        val scale = minOf(1f, maxSize.toFloat() / maxOf(frame.width, frame.height))
        return Bitmap.createScaledBitmap(frame, (frame.width * scale).roundToInt(), (frame.height * scale).roundToInt(), true)
    }

    /**
     * Flattens the scaled frame into R, G, B, A bytes, four per pixel, row by row.
     */
    fun rgbaAt(retriever: MediaMetadataRetriever, timeUs: Long, option: Int, maxSize: Int): RgbaFrame {
        val frame = frameAt(retriever, timeUs, option, maxSize)
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        // getPixels yields ARGB ints; shifting by 16, 8, 0 and 24 and keeping the low byte picks
        // red, green, blue, then alpha. 0xFF1407C8 gives 20, 7, -56, -1.
        val shifts = intArrayOf(16, 8, 0, 24)
        val rgba = ByteArray(pixels.size * 4) { (pixels[it / 4] shr shifts[it % 4]).toByte() }
        // The frame is stamped with the requested time, not the time of the frame the retriever
        // chose.
        return RgbaFrame(timeUs, frame.width, frame.height, rgba)
    }

    private fun RgbaFrame.toMap() = mapOf("timeUs" to timeUs, "width" to width, "height" to height, "rgba" to rgba)
}
