/*
 * Runs PreviewPlugin end to end on eleven 4x2 test frames under Robolectric, covering metadata,
 * scaled PNG frames, error answers, and the close and destroy path. It also checks preview
 * preparation, from the first uncached reply to cached frames and release, and sequence sampling
 * with its memoized samples. Expected bytes follow from the frame colours: frame i has red 20*i.
 */
package app.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.file.Files
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class PreviewPluginTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own temp folder and
     * plug-in.
     */
    private val video = Files.createTempDirectory("video").toString()
    private val plugin: PreviewPlugin

    // 4x2 frames every 100 ms up to 1000 ms; red goes up 20 a frame.
    private fun frame(i: Int) = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF0007C8.toInt() + i * 0x140000) }

    init {
        for (i in 0..10) File(video, "${i * 100}.png").outputStream().use { frame(i).compress(Bitmap.CompressFormat.PNG, 0, it) }
        plugin = PreviewExample.start(video)
    }

    /**
     * Arguments are added after the default path, so a test can replace it.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any>) = PreviewExample.call(plugin, method, mapOf("path" to video, *arguments))

    private fun status() = call("previewStatus") as Map<*, *>

    @Test
    fun metadata() = assertEquals(mapOf("durationMs" to 1000L, "width" to 4L, "height" to 2L, "rotation" to 0L), call("metadata"))

    @Test
    fun frameIsScaledPng() {
        // maxSize 2 halves the 4x2 frame to 2x1, and every pixel keeps frame 1's single colour.
        val png = call("frame", "timeMs" to 100, "maxSize" to 2) as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(listOf(2, 1, frame(1).getPixel(0, 0)), listOf(bitmap.width, bitmap.height, bitmap.getPixel(1, 0)))
    }

    @Test
    fun unknownAndFailedCallsAreAnsweredAndSoIsTheNext() {
        // An unknown method answers not-implemented; a missing path and a time with no frame each
        // answer an error, and the next call is still served.
        assertTrue(call("bogus") is NotImplementedError)
        assertTrue(PreviewExample.call(plugin, "metadata", mapOf()) is Error)
        assertTrue(call("frame", "timeMs" to 50) is Error)
        assertEquals(1000L, (call("metadata") as Map<*, *>)["durationMs"])
    }

    @Test
    fun closeReleasesEveryCacheAndTheDestroyedEngineTakesNoCalls() {
        call("previewPrepare")
        call("sequenceOpen")
        assertNull(call("close"))
        // After close and plug-in a(), nothing is left open. After b(), onMethodCall itself throws
        // RejectedExecutionException instead of answering.
        plugin.a()
        assertEquals("none", status()["state"])
        assertTrue(call("sequenceSample") is Error)
        plugin.b()
        assertThrows(RejectedExecutionException::class.java) { call("metadata") }
    }

    @Test
    fun previewIsPreparedServedAndReleased() {
        // Before preparation, the answer is decoded directly and marked not cached.
        assertEquals(false, (call("previewRgba", "timeMs" to 100, "fastPreview" to true) as Map<*, *>)["cached"])
        assertNull(call("previewPrepare", "maxSize" to 2))
        while (status()["state"] == "preparing") Thread.sleep(10)
        val frame = call("previewRgba", "timeMs" to 230) as Map<*, *>
        // 230 ms is served from the frame at 200 ms, sized 2x1 by maxSize 2; its red byte 40 is
        // frame 2's.
        assertEquals(listOf(200_000L, 2, 1, true), listOf(frame["timeUs"], frame["width"], frame["height"], frame["cached"]))
        assertArrayEquals(byteArrayOf(40, 7, -56, -1, 40, 7, -56, -1), frame["rgba"] as ByteArray)
        // 11 frames cover 0 to 1000 ms, and requests stays 0 since no prewarm call was made.
        assertEquals(mapOf("state" to "ready", "frames" to 11, "requests" to 0), status())
        assertNull(call("previewRelease"))
        assertEquals("none", status()["state"])
    }

    @Test
    fun sequenceSamplesFromItsMemory() {
        assertTrue(call("sequenceSample") is Error)
        assertNull(call("sequenceOpen"))
        val sample = call("sequenceSample", "timeMs" to 100, "maxSize" to 2) as Map<*, *>
        assertArrayEquals(byteArrayOf(20, 7, -56, -1, 20, 7, -56, -1), sample["rgba"] as ByteArray)
        // The frame at 100 ms is replaced with frame 5, yet the repeat sample is unchanged because
        // SequenceCache memoized it.
        ShadowMediaMetadataRetriever.addFrame(video, 100_000, frame(5))
        assertEquals(sample, call("sequenceSample", "timeMs" to 100, "maxSize" to 2))
        assertNull(call("sequenceClose"))
        // After sequenceClose, the path has no sequence, so sampling answers an error.
        assertTrue(call("sequenceSample", "timeMs" to 100) is Error)
    }
}
