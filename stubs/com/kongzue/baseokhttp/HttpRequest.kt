// Stand-in for com.kongzue.baseokhttp.HttpRequest (BaseOkHttp, not served): downloads a URL into a file with
// OkHttp on a worker thread. The listener is called on that worker thread.
package com.kongzue.baseokhttp

import android.content.Context
import com.kongzue.baseokhttp.listener.OnDownloadListener
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

class HttpRequest private constructor(private val url: String) {
    private val headers = LinkedHashMap<String, String>()

    fun addHeaders(name: String, value: String): HttpRequest = apply { headers[name] = value }

    fun doDownload(file: File, listener: OnDownloadListener) {
        Thread {
            val done = try {
                val builder = Request.Builder().url(url)
                headers.forEach { (name, value) -> builder.header(name, value) }
                client.newCall(builder.build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    file.parentFile?.mkdirs()
                    val total = body.contentLength()
                    var read = 0L
                    var percent = -1
                    try {
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    output.write(buffer, 0, n)
                                    read += n
                                    val now = if (total > 0) (read * 100 / total).toInt() else 0
                                    if (now != percent) {
                                        percent = now
                                        listener.onDownloading(now)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        file.delete()
                        throw e
                    }
                    if (percent != 100) listener.onDownloading(100)
                }
                true
            } catch (e: Exception) {
                listener.onDownloadFailed(e)
                false
            }
            if (done) listener.onDownloadSuccess(file)
        }.start()
    }

    companion object {
        private val client by lazy { OkHttpClient() }

        @JvmStatic
        fun build(context: Context, url: String): HttpRequest = HttpRequest(url)
    }
}
