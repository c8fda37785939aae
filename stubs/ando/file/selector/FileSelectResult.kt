// Stand-in for ando.file.selector.FileSelectResult (file.core selector module, not served): one chosen file.
package ando.file.selector

class FileSelectResult(
    /** File-system path of the chosen file, or the Uri's path when none can be found. */
    var filePath: String? = null,
    /** Size in bytes, 0 when unknown. */
    var fileSize: Long = 0L
)
