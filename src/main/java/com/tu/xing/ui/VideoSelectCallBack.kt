/*
 * Writes the path of the first selected file into VideoToAudio's selection label, which the
 * extract button later reads as its input; an empty or null result leaves the label unchanged.
 */
package com.tu.xing.ui

import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectResult

import android.widget.TextView

import com.tu.xing.R

// 选择回调
class VideoSelectCallBack(private val audio: VideoToAudio) : FileSelectCallBack {
    override fun onSuccess(results: List<FileSelectResult>?) {
        if (!results.isNullOrEmpty()) {
            audio.findViewById<TextView>(R.id.VidAudFileSelTxt).text = results[0].filePath
        }
    }

    override fun onError(e: Throwable?) {}

}
