// Stand-in for top.zibin.luban.Luban (not served): on a worker thread, scales a picture down (halving the
// sides while the longer one is over 1280 px) and writes it as JPEG into the target folder. Files under the
// ignoreBy size or refused by the filter come back unchanged. onStart runs on the calling thread, the
// outcome on the worker thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {
    private var path: String? = null
    private var targetDir: String? = null
    private var ignoreKb = 100
    private var predicate: CompressionPredicate? = null
    private var listener: OnCompressListener? = null

    fun load(path: String): Luban = apply { this.path = path }

    fun setTargetDir(dir: String): Luban = apply { targetDir = dir }

    fun ignoreBy(kb: Int): Luban = apply { ignoreKb = kb }

    fun filter(predicate: CompressionPredicate): Luban = apply { this.predicate = predicate }

    fun setCompressListener(listener: OnCompressListener): Luban = apply { this.listener = listener }

    fun launch() {
        val listener = listener
        listener?.onStart()
        Thread {
            val result = try {
                compress()
            } catch (e: Throwable) {
                listener?.onError(e)
                return@Thread
            }
            listener?.onSuccess(result)
        }.start()
    }

    private fun compress(): File {
        val source = File(path ?: throw IllegalStateException("no file loaded"))
        if (!source.isFile) throw IOException("file not found: $source")
        if (source.length() <= ignoreKb * 1024L || predicate?.apply(source.path) == false) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("not a picture: $source")
        val dir = File(targetDir ?: (context.cacheDir.path + "/luban_disk_cache"))
        dir.mkdirs()
        val out = File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
        try {
            out.outputStream().use {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it)) throw IOException("JPEG encoding failed")
            }
        } catch (e: Exception) {
            out.delete()
            throw e
        } finally {
            bitmap.recycle()
        }
        return out
    }

    companion object {
        @JvmStatic
        fun with(context: Context): Luban = Luban(context)
    }
}
