// Stand-in for MMKV (com.tencent.mmkv), whose native library does not load on the JVM: a key-value
// store kept as a java.util.Properties file (files/mmkv/default), written on every change.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /** Stores [value] under [key]; a null value removes the key. */
    @Synchronized
    fun encode(key: String, value: String?): Boolean {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        return write()
    }

    fun decodeString(key: String): String? = props.getProperty(key)

    fun decodeString(key: String, defaultValue: String?): String? = props.getProperty(key) ?: defaultValue

    fun containsKey(key: String): Boolean = props.containsKey(key)

    @Synchronized
    fun removeValueForKey(key: String) {
        if (props.remove(key) != null) write()
    }

    private fun write(): Boolean = try {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        tmp.renameTo(file) || run { tmp.copyTo(file, true); tmp.delete() }
    } catch (e: Exception) {
        false
    }

    companion object {
        private var rootDir: File? = null
        private var default: MMKV? = null

        /** Sets the store's folder to the app's files/mmkv and returns its path. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            dir.mkdirs()
            if (dir != rootDir) {
                rootDir = dir
                default = null
            }
            return dir.absolutePath
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV = default
            ?: MMKV(File(rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first."), "default"))
                .also { default = it }
    }
}
