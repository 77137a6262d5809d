/*
 * Fills a temp-file PreviewFileCache on a background thread with one RGBA frame for each 100 ms of
 * the video, and returns the PreviewCache at once so callers can poll its job's state. The loop
 * checks the PreparationTask before every frame and stops once the job is cancelled or the session
 * closed. Any decode failure turns the state to "failed", and a run that ends cleanly commits the
 * cache and turns it to "ready".
 */
package app.preview

import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.*
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Runs preview preparations on a thread of its own; once closed, every job counts as cancelled. */
class StudioPreviewPreparation(private val cacheDir: File) {
    val requests = AtomicInteger()

    @Volatile private var closed = false
    private val thread = Executors.newSingleThreadExecutor()

    fun prepare(path: String, maxSize: Int): PreviewCache {
        val temp = File.createTempFile("preview", ".part", cacheDir)
        // A 12-byte header: commit writes the frame count at offset 8.
        val preview = PreviewCache(PreviewFileCache(temp, RandomAccessFile(temp, "rw").apply { write(ByteArray(12)) }), Job())
        val task = PreparationTask(this, preview.job)
        thread.execute {
            val retriever = MediaMetadataRetriever()
            preview.job.state = try {
                retriever.setDataSource(path)
                // A missing duration throws here, and the catch below reports "failed". A 1000 ms
                // video gives times 0 to 1_000_000 us in steps of 100_000, which is 11 frames.
                for (timeUs in 0..retriever.extractMetadata(METADATA_KEY_DURATION)!!.toLong() * 1000 step 100_000) {
                    if (task()) break
                    val frame = PreviewWork.rgbaAt(retriever, timeUs, OPTION_CLOSEST, maxSize)
                    // Width and height are set before each add, so readers of a stored frame see
                    // its size.
                    preview.width = frame.width
                    preview.height = frame.height
                    try {
                        preview.cache.addFrame(timeUs, frame.rgba)
                    } catch (limitReached: IllegalStateException) {
                        break
                    }
                }
                // Cancellation is checked again here, so a job cancelled during the last frame is
                // never committed.
                if (task()) "cancelled" else "ready".also { preview.cache.commit(File(cacheDir, "${temp.nameWithoutExtension}.rgba")) }
            } catch (e: Exception) {
                // An exception during a cancelled run reports "cancelled" rather than "failed".
                if (task()) "cancelled" else "failed"
            } finally {
                retriever.release()
            }
        }
        return preview
    }

    /**
     * shutdown lets the current preparation reach its next check, where closed stops it, and
     * refuses any later prepare.
     */
    fun close() {
        closed = true
        thread.shutdown()
    }

    class Job {
        @Volatile var state = "preparing"

        fun cancel() {
            // Only a preparing job can be cancelled, so "ready" or "failed" is never overwritten
            // by cancel.
            if (state == "preparing") state = "cancelled"
        }
    }

    companion object {
        fun cancelled(runner: StudioPreviewPreparation, job: Job) = runner.closed || job.state == "cancelled"
    }
}
