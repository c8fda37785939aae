/*
 * Polls the server for the image of a task id passed as an intent extra, then shows the image and
 * lets the user download or share it. onCreate builds a Runnable that fetches getImg for taskId on
 * a new thread and parses the reply on the UI thread. The Runnable reposts itself on a main-looper
 * handler two seconds after every reply that is not code 200. filePath stays null until that
 * success, and both the download and share buttons check it first. onDestroy removes any pending
 * run, and isDestroyed is checked both before the request and after the reply.
 */
package com.tu.xing.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kongzue.baseokhttp.HttpRequest
import com.kongzue.baseokhttp.listener.OnDownloadListener
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ImageBdAImg
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageBdAiImg : AppCompatActivity() {

    /**
     * Read once from the taskId extra set by ImageBdAi. If the extra is absent, the Kotlin
     * template puts "null" into the query.
     */
    private var taskId : String? = null

    /**
     * Main-looper handler that schedules every poll; onDestroy clears its pending run.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * One Runnable is reused for every retry, so removeCallbacks with this reference cancels
     * whichever poll is queued.
     */
    private var lineRunnable: Runnable? = null

    /**
     * Image URL from the success reply, loaded by Glide and passed to downImg; null means no image
     * yet.
     */
    private var filePath : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_bd_ai_img)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        TopBar(
            layoutInflater,
            findViewById(R.id.ImgBdAiImgTop),
            "生成结果", true
        ) {
            // The value 1 closes the screen, and any other value shows an information dialog.
            if (it == 1) finish()
            else MaterialAlertDialogBuilder(this).setTitle("温馨提示")
                .setMessage("如等待时间过长或不想耐心等待，可以退出此界面，最终生成结果会在半个小时内保存在[个人中心 - AI绘画记录]，但图片数据有效时间仅为三个月，请及时保存好图片，避免数据丢失。\n\n如有其它问题请到[设置 - 意见反馈]加群进行问题描述与解决。")
                .setPositiveButton("确定", null)
                .show()
        }
        //下载
        findViewById<MaterialButton>(R.id.ImgBdAiDown).setOnClickListener {
            if (this.filePath != null) {
                // The target is a fixed folder plus a file name built from
                // ToolsUtil.getChristen().
                val path = "/storage/emulated/0/途星/AI绘画/image - ${ToolsUtil.getChristen()}.jpg"
                // downImg reports 1 for failure and 2 for success, so any code other than 1 is
                // shown as saved.
                downImg(this.filePath!!, path) { code, _ ->
                    ToolsUtil.prompt(this, if (code == 1) "图片保存失败" else "图片已保存至相册")
                }
            } else {
                ToolsUtil.prompt(this, "图片未生成")
            }
        }
        //分享
        findViewById<MaterialButton>(R.id.ImgBdAiSend).setOnClickListener {
            if (this.filePath != null) {
                // Shares the remote image URL, not a downloaded file.
                ShareUtil(this, "AI绘画").glide(this.filePath!!)
            } else {
                ToolsUtil.prompt(this, "图片未生成")
            }
        }
        this.taskId = intent.getStringExtra("taskId")
        lineRunnable = Runnable {
            // A run may already be queued when the activity is destroyed, so it stops here.
            if (isDestroyed) return@Runnable
            Thread {
                val client = OkHttpClient()
                val request: Request = Request.Builder()
                    .url("${Api.ImgBdAi}getImg&taskId=${this.taskId}")
                    .build()
                try {
                    val call = client.newCall(request)
                    val response = call.execute()
                    val result = response.body?.string()
                    runOnUiThread {
                        // The reply can arrive after onDestroy, so views are not touched then.
                        if (isDestroyed) return@runOnUiThread
                        try {
                            val imgBean = Gson().fromJson(result, ImageBdAImg::class.java)
                            // Code 200 fills the views, sets filePath and posts nothing, which
                            // ends polling. Code 400 shows the server message in the waiting panel
                            // and retries. Any other code shows the message as a prompt and
                            // retries.
                            when (imgBean.code) {
                                "200" -> {
                                    findViewById<LinearLayout>(R.id.ImgBdAiLog).visibility = View.GONE
                                    findViewById<TextView>(R.id.ImgBdAiTime).text = imgBean.time
                                    findViewById<TextView>(R.id.ImgBdAiTitle).text = imgBean.text
                                    findViewById<TextView>(R.id.ImgBdAiStyle).text = "${imgBean.style} · ${imgBean.resolution}"
                                    this.filePath = imgBean.image
                                    Glide.with(this).load(this.filePath).into(findViewById<ImageView>(R.id.ImgBdAiSrc))
                                    // This run is already executing, so not reposting is what
                                    // stops the loop. The removal only drops any other queued
                                    // copy.
                                    this.handler.removeCallbacks(lineRunnable!!)
                                    ToolsUtil.prompt(this, imgBean.msg)
                                }
                                "400" -> {
                                    findViewById<TextView>(R.id.ImgBdAiLogTxt).text = imgBean.msg
                                    Log.e("图片生成", imgBean.image)
                                    // Retries after 2000 ms. Polling continues until a 200 reply
                                    // arrives or the activity is destroyed.
                                    this.handler.postDelayed(lineRunnable!!, 2000L)
                                }
                                else -> {
                                    ToolsUtil.prompt(this, imgBean.msg)
                                    this.handler.postDelayed(lineRunnable!!, 2000L)
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure also schedules another poll in 2000 ms.
                            this.handler.postDelayed(lineRunnable!!, 2000L)
                            ToolsUtil.prompt(this, "解析数据失败，两秒后重新请求")
                        }
                    }
                } catch (e : Exception) {
                    // A request failure schedules another poll in 2000 ms as well.
                    this.handler.postDelayed(lineRunnable!!, 2000L)
                    ToolsUtil.prompt(this, "请求数据失败，两秒后重新请求")
                }
            }.start()
        }
        // The first poll runs after 500 ms. Later polls are scheduled only by the Runnable itself.
        this.handler.postDelayed(this.lineRunnable!!, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A request already in flight still finishes, but the isDestroyed checks keep its reply
        // from touching views.
        if (this.lineRunnable != null) this.handler.removeCallbacks(lineRunnable!!)
    }

    //文件下载
    private fun downImg(url: String, path: String, onDown: (code: Int, path: String) -> Unit) {
        // Downloads url into the file at path through BaseOkHttp's HttpRequest, sending a
        // desktop-browser User-Agent header.
        val request = HttpRequest.build(this,url).addHeaders("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.50 Safari/537.36")
        request.doDownload(File(path), object : OnDownloadListener {

            // On the UI thread, a non-null file reports code 2 and its path goes to
            // ToolsUtil.upDateMedia, while a null file reports code 1.
            override fun onDownloadSuccess(file: File?) {
                runOnUiThread {
                    if (file != null) {
                        onDown(2, path)
                        ToolsUtil.upDateMedia(file.path, this@ImageBdAiImg)
                    } else {
                        onDown(1, path)
                    }
                }
            }

            // Progress is ignored, and the buttons show no progress indicator.
            override fun onDownloading(progress: Int) {}

            // A failure reports code 1, which the download button turns into the save-failed
            // message.
            override fun onDownloadFailed(e: Exception) {
                onDown(1, path)
            }
        })
    }
}
