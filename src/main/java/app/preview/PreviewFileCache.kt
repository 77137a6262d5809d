/*
 * Appends RGBA frames as records to a file and keeps an in-memory TreeMap from timestamp to record
 * position, so lookups never scan the file. Writes go through the writable RandomAccessFile until
 * commit, which writes the frame count, syncs, closes and renames the file. After that, addFrame
 * fails as read-only. getNearestFrame opens its own reader on each call, and every public method
 * is synchronized on the instance.
 */
package app.preview

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.TreeMap
import kotlin.math.abs

class PreviewFileCache(
    private var file: File,
    private var randomAccessFile: RandomAccessFile?,
) : Closeable {
    private val index = TreeMap<Long, IndexEntry>()
    private var committed = false

    @Synchronized
    fun hasFrame(timeUs: Long) = index.containsKey(timeUs)

    @Synchronized
    @Throws(IOException::class)
    fun addFrame(timeUs: Long, rgba: ByteArray) {
        require(timeUs >= 0 && !index.containsKey(timeUs))
        // Each frame must hold from 1 byte up to 2 MiB, and the index is capped at 200,000
        // entries.
        require(rgba.size in 1..2_097_152 && index.size < 200_000)
        val raf = randomAccessFile ?: throw IllegalStateException("Preview file is read-only")
        // Each record: 8-byte time, 4-byte length, then the RGBA bytes.
        val recordSize = 8L + Int.SIZE_BYTES + rgba.size
        // The whole file may not exceed 128 MiB. For example, a 1,000,000-byte frame needs
        // 1,000,012 bytes of remaining room.
        check(raf.length() + recordSize <= 134_217_728L) { "Preview cache limit reached" }
        raf.seek(raf.length())
        raf.writeLong(timeUs)
        raf.writeInt(rgba.size)
        // The offset points just past the 12-byte record header, at the first RGBA byte, which is
        // exactly where getNearestFrame seeks.
        val offset = raf.filePointer
        raf.write(rgba)
        index[timeUs] = IndexEntry(rgba.size, timeUs, offset)
    }

    @Synchronized
    fun frameCount() = index.size

    @Synchronized
    @Throws(IOException::class)
    fun commit(target: File) {
        check(index.isNotEmpty()) { "Preview contains no frames" }
        val raf = checkNotNull(randomAccessFile)
        raf.seek(8)
        raf.writeInt(index.size)
        raf.fd.sync()
        raf.close()
        randomAccessFile = null
        check(file.renameTo(target)) { "Preview commit failed" }
        file = target
        committed = true
    }

    @Synchronized
    override fun close() {
        randomAccessFile?.close()
        randomAccessFile = null
    }

    @Synchronized
    @Throws(IOException::class)
    fun getNearestFrame(timeUs: Long): Pair<Long, ByteArray>? {
        require(timeUs >= 0)
        if (index.isEmpty()) return null
        val after = index.ceilingEntry(timeUs)?.value
        val before = index.floorEntry(timeUs)?.value
        val entry =
            when {
                // before is null only when every key is greater than timeUs; since the index is
                // non-empty, ceilingEntry must then have found one.
                before == null -> after!!
                after == null -> before
                // Ties go to the earlier frame. For a request at 150 with frames at 100 and 200,
                // both gaps are 50, so 100 is chosen.
                timeUs - before.timeUs <= after.timeUs - timeUs -> before
                else -> after
            }
        // Until committed, only frames close to the requested time are served.
        if (!committed && (after == null || abs(entry.timeUs - timeUs) > 50_000L)) {
            // Before commit, a lookup also fails when no frame lies at or after timeUs. For
            // example, a request at 120 with only a frame at 100 returns null.
            return null
        }
        val bytes = ByteArray(entry.size)
        RandomAccessFile(file, "r").use { reader ->
            reader.seek(entry.offset)
            reader.readFully(bytes)
        }
        return Pair(entry.timeUs, bytes)
    }

    class IndexEntry(val size: Int, val timeUs: Long, val offset: Long)
}
