/*
 * Fakes a video for Robolectric from a folder of PNGs named by millisecond time, and drives
 * PreviewPlugin only through onMethodCall, as the host would. call blocks by polling until one
 * answer arrives and turns error and not-implemented answers into Error values, so tests can
 * compare them.
 */
package app.preview

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.*
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** The host: serves the <ms>.png frames of -Dvideo, sends the -Dcalls, prints the replies. */
@RunWith(RobolectricTestRunner::class)
class PreviewExample {
    @Test
    fun run() {
        val video = System.getProperty("video")
        val plugin = start(video)
        // Calls are separated by ";" and each is a method name followed by key=value words.
        for (words in System.getProperty("calls").split(";").map { it.trim().split(" ") }) {
            // A value becomes a Long if it parses as one, otherwise a strict true or false,
            // otherwise it stays text: "timeMs=230 fastPreview=true" gives 230L and true.
            val arguments = words.drop(1).map { it.split("=") }.associate { (key, text) -> key to (text.toLongOrNull() ?: text.toBooleanStrictOrNull() ?: text) }
            // Given arguments override the default path because the later map wins in plus.
            println("${words[0]} -> ${show(call(plugin, words[0], mapOf("path" to video) + arguments))}")
        }
        plugin.b()
    }

    companion object {
        fun start(video: String): PreviewPlugin {
            // Every file name must be a whole number of milliseconds; a path that is not a folder
            // fails on the non-null assertion.
            val frames = File(video).listFiles()!!.associate { it.nameWithoutExtension.toLong() to BitmapFactory.decodeFile(it.path) }
            frames.forEach { (ms, frame) -> ShadowMediaMetadataRetriever.addFrame(video, ms * 1000, frame) }
            // Width and height come from whichever frame is listed first, so all frames are
            // expected to share one size.
            val frame = frames.values.first()
            // The duration is the largest frame time in ms; no rotation is registered, so metadata
            // reports rotation 0.
            for ((key, value) in mapOf(METADATA_KEY_DURATION to frames.keys.max(), METADATA_KEY_VIDEO_WIDTH to frame.width, METADATA_KEY_VIDEO_HEIGHT to frame.height)) {
                ShadowMediaMetadataRetriever.addMetadata(video, key, "$value")
            }
            return PreviewPlugin(RuntimeEnvironment.getApplication())
        }

        fun call(plugin: PreviewPlugin, method: String, arguments: Map<String, Any?>): Any? {
            // Unit marks "no answer yet", because null is a valid reply.
            var reply: Any? = Unit
            val caller = object : A2.t_2 {
                override fun a(result: Any?) { reply = result }

                override fun b(code: String, message: String?, details: Any?) { reply = Error("$code: $message") }

                override fun c() { reply = NotImplementedError("not implemented") }
            }
            plugin.onMethodCall(A2.q_2(method, arguments), caller)
            // The loop never ends if the plug-in never answers; each pass runs the tasks posted on
            // the paused main looper.
            while (reply == Unit) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return reply
        }

        /**
         * Byte arrays are printed by content and maps element by element, so RGBA replies stay
         * readable.
         */
        private fun show(reply: Any?): String =
            when (reply) {
                is ByteArray -> reply.contentToString()
                is Map<*, *> -> "${reply.mapValues { show(it.value) }}"
                else -> "$reply"
            }
    }
}
