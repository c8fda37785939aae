// Stand-in for VideoHandle.EpEditor (EpMedia, an FFmpeg build for Android that cannot run on the JVM): hands
// the work to the system ffmpeg (/usr/bin/ffmpeg) on a worker thread and reports progress from 0 to 1.
package VideoHandle

import java.io.File

object EpEditor {
    enum class Format { MP3, MP4 }

    private const val FFMPEG = "/usr/bin/ffmpeg"
    private val DURATION = Regex("""Duration:\s*(\d+):(\d+):(\d+(?:\.\d+)?)""")
    private val TIME = Regex("""time=\s*(\d+):(\d+):(\d+(?:\.\d+)?)""")

    /** MP3 keeps only the audio (as MP3), MP4 keeps only the video stream (copied, no sound). */
    @JvmStatic
    fun demuxer(input: String, output: String, format: Format, listener: OnEditorListener) {
        val args = when (format) {
            Format.MP3 -> listOf("-vn", "-acodec", "libmp3lame")
            Format.MP4 -> listOf("-an", "-vcodec", "copy")
        }
        execute(listOf(FFMPEG, "-nostdin", "-y", "-i", input) + args + output, listener)
    }

    private fun execute(command: List<String>, listener: OnEditorListener) {
        Thread {
            val ok = try {
                File(command.last()).parentFile?.mkdirs()
                val process = ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                var duration = 0.0
                val line = StringBuilder()
                process.errorStream.bufferedReader().use { reader ->
                    while (true) {
                        val c = reader.read()
                        if (c != '\r'.code && c != '\n'.code && c >= 0) { line.append(c.toChar()); continue }
                        DURATION.find(line)?.let { if (duration == 0.0) duration = seconds(it) }
                        TIME.find(line)?.let { if (duration > 0) listener.onProgress(minOf(1.0, seconds(it) / duration).toFloat()) }
                        line.setLength(0)
                        if (c < 0) break
                    }
                }
                process.waitFor() == 0
            } catch (e: Exception) {
                false
            }
            if (ok) {
                listener.onProgress(1f)
                listener.onSuccess()
            } else {
                listener.onFailure()
            }
        }.start()
    }

    private fun seconds(m: MatchResult): Double {
        val (h, min, s) = m.destructured
        return h.toInt() * 3600 + min.toInt() * 60 + s.toDouble()
    }
}
