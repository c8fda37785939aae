/*
 * Receives the result of the EpEditor demux started by VideoToAudio and reflects it on that
 * activity's views. Both outcomes set isTo back to true so another extraction can start, then hide
 * the progress row on the UI thread. Success also passes outPath to ToolsUtil.upDateMedia, reveals
 * the tools row and shows the path.
 */
package com.tu.xing.ui

import VideoHandle.OnEditorListener

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.tu.xing.R
import com.tu.xing.util.ToolsUtil

class VideoEditorListener(
    private val audio: VideoToAudio,
    private val outPath: String,
    private val pro: LinearLayout
) : OnEditorListener {
    override fun onSuccess() {
        audio.isTo = true
        audio.runOnUiThread {
            ToolsUtil.prompt(audio, "提取完成")
            ToolsUtil.upDateMedia(outPath, audio)
            pro.visibility = View.GONE
            audio.findViewById<LinearLayout>(R.id.VidAudTools).visibility = View.VISIBLE
            audio.findViewById<TextView>(R.id.VidAudTxt).text = outPath
        }
    }

    override fun onFailure() {
        audio.isTo = true
        audio.runOnUiThread {
            pro.visibility = View.GONE
            ToolsUtil.prompt(audio, "提取失败")
        }
    }

    /**
     * Progress values are ignored, so the progress row stays unchanged until success or failure.
     */
    override fun onProgress(progress: Float) {}
}
