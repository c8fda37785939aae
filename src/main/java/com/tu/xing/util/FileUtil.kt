package com.tu.xing.util

import java.io.File

object FileUtil {//文件读取
    /**
     * Reads the whole file. A missing or unreadable file throws an IOException, which the callers
     * catch to show their own error prompt.
     */
    fun readFileByBytes(path: String): ByteArray {
        return File(path).readBytes()
    }
}
