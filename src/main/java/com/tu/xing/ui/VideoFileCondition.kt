/*
 * Accepts a picked entry only when the selector classifies it as a video, whatever its uri.
 */
package com.tu.xing.ui

import ando.file.selector.FileSelectCondition
import ando.file.selector.FileType
import ando.file.selector.IFileType

import android.net.Uri

// 文件过滤
class VideoFileCondition : FileSelectCondition {
    override fun accept(fileType: IFileType, uri: Uri?): Boolean {
        return fileType == FileType.VIDEO
    }
}
