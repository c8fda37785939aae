/*
 * Relays download events for ShortToVideo to the UI thread: progress advances the tiled view,
 * while success or failure dismisses the dialog and reports the outcome. On success with a file,
 * the saved path is passed to ToolsUtil.upDateMedia.
 */
package com.tu.xing.ui

import androidx.appcompat.app.AlertDialog
import com.iammert.tileprogressview.TiledProgressView
import com.kongzue.baseokhttp.listener.OnDownloadListener
import com.tu.xing.util.ToolsUtil
import java.io.File

class ShortToVideoDownloadListener(
    private val video: ShortToVideo,
    private val dialog: AlertDialog,
    private val posView: TiledProgressView
) : OnDownloadListener {

    override fun onDownloadSuccess(file: File?) {
        video.runOnUiThread {
            dialog.dismiss()
            // A null file counts as a failed save even though the success callback fired.
            if (file != null) {
                ToolsUtil.prompt(video, "文件保存成功")
                ToolsUtil.upDateMedia(file.path, video)
            } else ToolsUtil.prompt(video, "文件保存失败")
        }
    }

    override fun onDownloading(progress: Int) {
        video.runOnUiThread {
            posView.setProgress(progress)
        }
    }

    override fun onDownloadFailed(e: Exception?) {
        video.runOnUiThread { dialog.dismiss() }
        ToolsUtil.prompt(video, "文件下载失败")
    }

}
