// Stand-in for ando.file.selector.FileSelector (file.core selector module, not served): opens the system
// file picker through an ActivityResultLauncher and turns the returned Uris into FileSelectResults.
package ando.file.selector

import ando.file.core.FileUri
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import java.io.File
import java.util.Locale

class FileSelector private constructor(
    private val context: Context,
    private val launcher: ActivityResultLauncher<Intent>
) {
    private var requestCode = 0
    private var multiSelect = false
    private var mimeTypes: Array<out String> = emptyArray()
    private var condition: FileSelectCondition? = null
    private var callBack: FileSelectCallBack? = null

    fun setRequestCode(requestCode: Int): FileSelector = apply { this.requestCode = requestCode }

    fun setMultiSelect(): FileSelector = apply { multiSelect = true }

    fun setExtraMimeTypes(vararg mimeTypes: String): FileSelector = apply { this.mimeTypes = mimeTypes }

    fun filter(condition: FileSelectCondition): FileSelector = apply { this.condition = condition }

    fun callback(callBack: FileSelectCallBack): FileSelector = apply { this.callBack = callBack }

    /** Opens the picker; the result comes back through obtainResult. */
    fun choose(): FileSelector {
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
        if (mimeTypes.size == 1) {
            intent.type = mimeTypes[0]
        } else {
            intent.type = "*/*"
            if (mimeTypes.isNotEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            callBack?.onError(e)
        }
        return this
    }

    /** Handles the picker's answer; another request code or a non-OK result is ignored. */
    fun obtainResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK) return
        try {
            val uris = ArrayList<Uri>()
            val clip = data?.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            } else {
                data?.data?.let { uris.add(it) }
            }
            if (uris.isEmpty()) throw IllegalStateException("no file chosen")
            val chosen = if (multiSelect) uris else uris.subList(0, 1)
            val results = ArrayList<FileSelectResult>()
            for (uri in chosen) {
                if (condition?.accept(typeOf(uri), uri) == false) continue
                val path = pathOf(uri)
                results.add(FileSelectResult(path, sizeOf(uri, path)))
            }
            callBack?.onSuccess(results)
        } catch (e: Exception) {
            callBack?.onError(e)
        }
    }

    private fun typeOf(uri: Uri): IFileType {
        val mime = (if (uri.scheme == "file") null else runCatching { context.contentResolver.getType(uri) }.getOrNull())
            ?: ""
        val ext = (uri.lastPathSegment ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when {
            mime.startsWith("image/") || ext in IMAGE_EXT -> FileType.IMAGE
            mime.startsWith("video/") || ext in VIDEO_EXT -> FileType.VIDEO
            mime.startsWith("audio/") || ext in AUDIO_EXT -> FileType.AUDIO
            else -> FileType.UNKNOWN
        }
    }

    private fun pathOf(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return runCatching { FileUri.getPathByUri(uri) }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.path
    }

    private fun sizeOf(uri: Uri, path: String?): Long {
        if (uri.scheme != "file") {
            val size = runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
                }
            }.getOrNull()
            if (size != null) return size
        }
        return if (path != null) File(path).length() else 0L
    }

    companion object {
        private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif")
        private val VIDEO_EXT = setOf("mp4", "3gp", "mkv", "webm", "avi", "mov", "flv", "ts", "m4v")
        private val AUDIO_EXT = setOf("mp3", "wav", "aac", "m4a", "ogg", "flac", "amr", "opus")

        @JvmStatic
        fun with(context: Context, launcher: ActivityResultLauncher<Intent>): FileSelector =
            FileSelector(context, launcher)
    }
}
