/*
 * Shows one AI-drawn image passed in through the launching Intent and lets the user download or
 * share it. onCreate copies the image URL and the time, text, style and resolution extras into the
 * views, then loads the image with Glide. The download and share buttons act only when the image
 * extra was present. Downloading goes through downImg, which writes the file with HttpRequest and
 * reports back through a callback where 1 means failure and 2 means success.
 */
package com.tu.xing

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.gyf.immersionbar.ImmersionBar
import com.kongzue.baseokhttp.HttpRequest
import com.kongzue.baseokhttp.listener.OnDownloadListener
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.io.File

class ImageAi : AppCompatActivity() {

    /**
     * Image URL from the "image" extra; it stays null when the extra is absent, and both button
     * handlers check it before use.
     */
    private var filePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_bd_ai_img)

        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()

        //顶部通用栏
        TopBar(layoutInflater, findViewById(R.id.ImgBdAiImgTop), "生成结果", false, 0) {
            // A TopBar callback value of 1 closes the screen; any other value only shows the
            // notice dialog and leaves the screen open.
            if (it == 1) finish()
            else MaterialAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage("如等待时间过长或不想耐心等待，可以退出此界面，最终生成结果会在半个小时内保存在[个人中心 - AI绘画记录]，但图片数据有效时间仅为三个月，请及时保存好图片，避免数据丢失。\n\n如有其它问题请到[设置 - 意见反馈]加群进行问题描述与解决。")
                .setPositiveButton("确定", null)
                .show()
        }

        filePath = intent.getStringExtra("image")

        findViewById<LinearLayout>(R.id.ImgBdAiLog).visibility = View.GONE
        findViewById<TextView>(R.id.ImgBdAiTime).text = "${intent.getStringExtra("time")}"
        findViewById<TextView>(R.id.ImgBdAiTitle).text = "${intent.getStringExtra("text")}"
        // Missing extras show as the text null because of the string templates, e.g. style "A"
        // with no resolution shows "A · null".
        findViewById<TextView>(R.id.ImgBdAiStyle).text =
            "${intent.getStringExtra("style")} · ${intent.getStringExtra("resolution")}"
        Glide.with(this@ImageAi).load(filePath).into(findViewById<ImageView>(R.id.ImgBdAiSrc))
        findViewById<MaterialButton>(R.id.ImgBdAiDown).setOnClickListener {
            if (filePath != null) {
                // The file goes to a fixed folder on shared storage, and only
                // ToolsUtil.getChristen() changes the name from one save to the next.
                val imagePath = "/storage/emulated/0/途星/AI绘画/image - ${ToolsUtil.getChristen()}.jpg"
                // Type 1 from downImg shows the save-failed prompt; any other type shows the
                // saved-to-album prompt.
                downImg(filePath!!, imagePath) { type, _ ->
                    ToolsUtil.prompt(this, if (type == 1) "图片保存失败" else "图片已保存至相册")
                }
            } else {
                ToolsUtil.prompt(this, "图片未生成")
            }
        }
        findViewById<MaterialButton>(R.id.ImgBdAiSend).setOnClickListener {
            if (filePath != null) {
                val shareUtil = ShareUtil(this, "AI绘画")
                shareUtil.glide(filePath!!)
            } else {
                ToolsUtil.prompt(this, "图片未生成")
            }
        }
    }

    /**
     * 下载图片
     *
     * @param url 图片地址
     * @param path 保存路径
     */
    private fun downImg(
        url: String,
        path: String,
        onDown: (type: Int, path: String) -> Unit
    ) {
        // A fixed desktop-browser User-Agent header is sent with the download request.
        val request = HttpRequest.build(this, url)
            .addHeaders(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.50 Safari/537.36"
            )
        request.doDownload(File(path), object : OnDownloadListener {
            override fun onDownloadSuccess(file: File?) {
                // Success is handled on the UI thread, and a null file is still reported as
                // failure (type 1).
                runOnUiThread {
                    if (file != null) {
                        onDown(2, path)
                        // After success is reported, the saved file's path is passed to
                        // ToolsUtil.upDateMedia together with this activity.
                        ToolsUtil.upDateMedia(file.path, this@ImageAi)
                    } else {
                        onDown(1, path)
                    }
                }
            }

            override fun onDownloadFailed(e: Exception?) {
                onDown(1, path)
            }

            override fun onDownloading(progress: Int) {}
        })
    }

}
