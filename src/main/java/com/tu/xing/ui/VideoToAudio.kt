/*
 * Lets the user pick a video and run EpEditor.demuxer on it, extracting audio to MP3 or writing
 * MP4 depending on the type string passed in the intent. The type also sets the top bar title, the
 * output folder and the share title. The chosen path travels through the VidAudFileSelTxt label
 * from VideoSelectCallBack to the extract button, and the finished path travels through VidAudTxt
 * to the copy and share buttons. isTo is a public flag that the extract button clears and
 * VideoEditorListener restores, blocking overlapping jobs.
 */
package com.tu.xing.ui

import VideoHandle.EpEditor

import ando.file.core.FileOpener
import ando.file.core.FileUri
import ando.file.core.FileUtils
import ando.file.selector.FileSelector

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar

import android.os.Bundle

class VideoToAudio : AppCompatActivity() {
    private var mFileSelector: FileSelector? = null
    /**
     * Only the exact string 视频提取音频 selects MP3 output and the audio share title; any other value
     * produces MP4.
     */
    private var type = "视频提取音频"
    /**
     * Public so VideoEditorListener can set it back to true when a job finishes.
     */
    var isTo = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_to_audio)
        // toString() on a missing extra yields "null", and that text then serves as the title and
        // folder name and, not being 视频提取音频, selects MP4 output.
        type = intent.getStringExtra("type").toString()
        // 沉浸
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        // 顶栏
        TopBar(
            layoutInflater, findViewById(R.id.VidAudTop), type
        ) {
            if (it == 1) finish()
        }

        // 选择文件
        findViewById<MaterialCardView>(R.id.VidAudFileSel).setOnClickListener {
            // mStartForResult routes the picker's result back with request code 1, which has to
            // match setRequestCode(1) here.
            mFileSelector = FileSelector.with(this, mStartForResult).setRequestCode(1)
                .setMultiSelect()
                .setExtraMimeTypes("video/*")
                .filter(VideoFileCondition())
                .callback(VideoSelectCallBack(this))
                .choose()
        }
        // 复制路径
        findViewById<MaterialButton>(R.id.VidAudCopy).setOnClickListener {
            ToolsUtil.copy(this, findViewById<TextView>(R.id.VidAudTxt).text.toString())
            ToolsUtil.prompt(this, "已复制保存路径")
        }
        // 分享
        findViewById<MaterialButton>(R.id.VidAuDSend).setOnClickListener {
            // VidAudTxt holds an output path only after a successful extraction; a null uri shows
            // a failure prompt.
            val shareUri = FileUri.getShareUri(findViewById<TextView>(R.id.VidAudTxt).text.toString())
            if (shareUri == null) ToolsUtil.prompt(this, "分享失败")
            else {
                try {
                    FileOpener.openShare(
                        this, shareUri,
                        if (type == "视频提取音频") "分享音频" else "分享视频"
                    )
                } catch (e: Exception) {
                    ToolsUtil.prompt(this, "分享失败")
                }
            }

        }
        // 提取
        findViewById<MaterialButton>(R.id.VidAudTo).setOnClickListener {
            if (isTo) {
                val videoPath = findViewById<TextView>(R.id.VidAudFileSelTxt).text.toString()
                val pro = findViewById<LinearLayout>(R.id.VidAuDPro)
                findViewById<TextView>(R.id.VidAuDProTxt).visibility = View.GONE
                // The label text 未选择文件 is treated as no file picked, so the comparison depends on
                // that exact text.
                if (videoPath == "未选择文件") ToolsUtil.prompt(this, "请选择文件")
                else {
                    // Cleared before the job starts and reset only by VideoEditorListener, so taps
                    // in between just show the busy prompt.
                    isTo = false
                    pro.visibility = View.VISIBLE
                    FileUtils.createDirectory("/storage/emulated/0/途星/$type/")
                    // The output keeps the input's base name, so extracting /x/clip.mp4 with the
                    // audio type writes /storage/emulated/0/途星/视频提取音频/clip.mp3, and running the
                    // same file twice targets the same path.
                    val outPath = "/storage/emulated/0/途星/$type/${FileUtils.getFileNameNoSuffix(videoPath)}${
                        if (type == "视频提取音频") ".mp3" else ".mp4"
                    }"
                    EpEditor.demuxer(
                        videoPath,
                        outPath, if (type == "视频提取音频") EpEditor.Format.MP3 else EpEditor.Format.MP4,
                        VideoEditorListener(this, outPath, pro)
                    )
                }
            } else ToolsUtil.prompt(this, "任务正在进行中")
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts; the
     * selector is kept in mFileSelector so the result can be passed back to it.
     */
    private val mStartForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            mFileSelector?.obtainResult(1, result.resultCode, result.data)
        }

}
