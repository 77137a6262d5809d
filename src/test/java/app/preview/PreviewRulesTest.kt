/*
 * Pins the PreviewFileCache rules that preparation relies on: which frames addFrame refuses,
 * nearest-frame lookup before and after commit, and no adds after commit. Also checks that a
 * PreparationTask reports cancellation both for its own job and for a closed session.
 */
package app.preview

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.*
import org.junit.Test

class PreviewRulesTest {
    @Test
    fun fileCacheRules() {
        val file = File.createTempFile("preview", ".part")
        val cache = PreviewFileCache(file, RandomAccessFile(file, "rw").apply { write(ByteArray(12)) })
        cache.addFrame(0, byteArrayOf(1))
        cache.addFrame(100_000, byteArrayOf(2))
        // The cache rejects a repeated time, a negative time, an empty frame, and a frame of
        // 2_097_153 bytes, one past 2 MiB.
        for ((time, size) in listOf(0L to 1, -1L to 1, 5L to 0, 5L to 2_097_153)) {
            assertThrows(IllegalArgumentException::class.java) { cache.addFrame(time, ByteArray(size)) }
        }
        // 50_000 us lies midway between the two frames, and the earlier one is expected.
        assertEquals(0L, cache.getNearestFrame(50_000)!!.first)
        assertNull(cache.getNearestFrame(160_000))
        cache.commit(File("$file.rgba"))
        // The same lookup that gave null before commit gives the frame at 100_000 after it.
        assertArrayEquals(byteArrayOf(2), cache.getNearestFrame(160_000)!!.second)
        // This IllegalStateException is the one the preparation loop treats as the end of adding.
        assertThrows(IllegalStateException::class.java) { cache.addFrame(200_000, byteArrayOf(3)) }
    }

    @Test
    fun jobIsCancelledWhenItOrItsSessionIs() {
        val session = StudioPreviewPreparation(File("."))
        val job = StudioPreviewPreparation.Job()
        assertFalse(PreparationTask(session, job)())
        assertTrue(PreparationTask(session, StudioPreviewPreparation.Job().apply { cancel() })())
        session.close()
        // Closing the session makes the earlier, uncancelled job report cancelled too.
        assertTrue(PreparationTask(session, job)())
    }
}
