/*
 * Takes pasted share text, pulls a link out of it and asks a server for the images behind it, then
 * lists them in a two-column staggered grid where each picture can be saved or shared, and a
 * button saves the whole set. The button handler checks the input and login state, then runs the
 * request on a worker thread. It returns to the UI thread to hide the progress view, clear isCurl
 * and act on the response code. downImg is the one download path used by both the per-image dialog
 * and the bulk save, reporting 1 for failure and 2 for success.
 */
package com.tu.xing.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drake.brv.utils.setup
import com.drake.brv.utils.staggered
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kongzue.baseokhttp.HttpRequest
import com.kongzue.baseokhttp.listener.OnDownloadListener
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ShoImgBean
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.net.URLEncoder
import kotlin.concurrent.thread

class ShortToImage : AppCompatActivity() {
    /**
     * Set on the UI thread just before the worker thread starts, and cleared on the UI thread once
     * a response or failure comes back; while it is true, a tap only shows the "too fast" prompt
     * instead of sending a second request.
     */
    private var isCurl = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_to_image)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        val top = findViewById<LinearLayout>(R.id.ShoImgTop)
        // The TopBar callback closes the activity for code 1 and ignores every other code.
        TopBar(layoutInflater, top, "短视频图集解析") {
            if (it == 1) {
                finish()
            }
        }
        findViewById<MaterialButton>(R.id.ShoImgBot).setOnClickListener {
            val edit = findViewById<TextInputEditText>(R.id.ShoImgEdit)
            val lay = findViewById<TextInputLayout>(R.id.ShoImgLay)
            val lin = findViewById<LinearLayout>(R.id.ShoImgPro)
            // Empty input puts the error on the TextInputLayout and stops; non-empty input first
            // clears any earlier error.
            if (TextUtils.isEmpty(edit.text.toString())) {
                lay.error = "请输入分享链接"
                lay.isErrorEnabled = true
            } else {
                lay.isErrorEnabled = false
                // When not logged in, the flow stops at the jump with the "please log in" message
                // below.
                if (ToolsUtil.isLogin()) {
                    val link = ToolsUtil.getUrl(edit.text.toString())
                    // An empty result from ToolsUtil.getUrl stops here with a prompt, before any
                    // network work.
                    if (link.isEmpty()) {
                        ToolsUtil.prompt(this, "请输入正确的分享链接")
                    } else {
                        // The query carries getBase64 of the link, while the signature below is
                        // built from the raw link.
                        val url = ToolsUtil.getBase64(link)
                        lay.clearFocus()
                        UIUtil.hideKeyboard(this)
                        if (isCurl) {
                            ToolsUtil.prompt(this, "操作过快")
                        } else {
                            // The progress view and flag are set before the thread starts, so a
                            // second tap during the request takes the isCurl branch.
                            lin.visibility = View.VISIBLE
                            isCurl = true
                            thread {
                                // request signature: md5(md5(md5(link) + "Image") + "md5")
                                val hash = ToolsUtil.getMd5(ToolsUtil.getMd5(link)+"Image")
                                val md5 = ToolsUtil.getMd5(hash+"md5")
                                val client = OkHttpClient()
                                // Parameters are appended straight onto Api.ShortTo, with the
                                // literal "Image" directly after it; only user and pass are
                                // URL-encoded here.
                                val request: Request = Request.Builder().url(Api.ShortTo +
                                        "Image" +
                                        "&sing="+md5+
                                        "&url=$url" +
                                        "&user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") +
                                        "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")
                                ).build()
                                try {
                                    // execute() blocks until the server answers, which is why the
                                    // request runs on a worker thread.
                                    val response: Response = client.newCall(request).execute()
                                    // A missing body leaves data null; Gson returns null for null
                                    // input, so reading code then throws and ends in the "parse
                                    // failed" prompt.
                                    val data = response.body?.string()
                                    runOnUiThread {
                                        // Progress is hidden and the flag cleared before parsing,
                                        // so the button works again even if parsing fails.
                                        lin.visibility = View.GONE
                                        isCurl = false
                                        try {
                                            Log.e("解析", data.toString())
                                            val shoImgBean = Gson().fromJson(data, ShoImgBean::class.java)
                                            // "100" signs the user out and shows msg, "200" fills
                                            // the grid, "300" and "400" hand msg to jump and
                                            // jump2, and any other code just shows msg.
                                            when (shoImgBean.code) {
                                                "100" -> {
                                                    ToolsUtil.removeLogin()
                                                    ToolsUtil.prompt(this, shoImgBean.msg)
                                                }
                                                "200" -> {
                                                    ToolsUtil.prompt(this, shoImgBean.msg)
                                                    // The tools row holding the save-all button is shown
                                                    // only after a "200" response.
                                                    findViewById<LinearLayout>(R.id.ShoImgTools).visibility = View.VISIBLE
                                                    // staggered(2) makes a two-column grid; its models
                                                    // are the urls list assigned at the end of this
                                                    // block, each a String image address.
                                                    findViewById<RecyclerView>(R.id.ShoImgRey).staggered(2).setup {
                                                        addType<String>(R.layout.item_view_shoimg)
                                                        onBind {
                                                            val model = getModel<String>(modelPosition)
                                                            val img = itemView.findViewById<ImageView>(R.id.itImgSrc)
                                                            // Glide ties the load to this activity's lifecycle.
                                                            Glide.with(this@ShortToImage).load(model).into(img)
                                                        }
                                                        onClick(R.id.itImgCard) {
                                                            val model = getModel<String>(modelPosition)
                                                            // Each tap gets its own file name from
                                                            // ToolsUtil.getChristen() inside one fixed folder.
                                                            val path = "/storage/emulated/0/途星/短视频图集解析/image - ${ToolsUtil.getChristen()}.jpg"
                                                            val holder = layoutInflater.inflate(R.layout.dialog_view_shoimg, null)
                                                            // show() returns the dialog, so both card handlers
                                                            // can dismiss it before acting.
                                                            val dialog: AlertDialog = MaterialAlertDialogBuilder(this@ShortToImage).setView(holder).show()
                                                            holder.findViewById<MaterialCardView>(R.id.diaShoImgDown).setOnClickListener {
                                                                dialog.dismiss()
                                                                // s == 1 means failure and anything else success;
                                                                // the returned path ss is not used.
                                                                downImg(model, path) { s, ss ->
                                                                    ToolsUtil.prompt(this@ShortToImage, if (s == 1) "图片保存失败" else "图片已保存至相册")
                                                                }
                                                            }
                                                            holder.findViewById<MaterialCardView>(R.id.diaShoImgSend).setOnClickListener {
                                                                dialog.dismiss()
                                                                // Sharing passes the image address to ShareUtil
                                                                // instead of a saved file.
                                                                ShareUtil(this@ShortToImage, "短视频图集解析").glide(model)
                                                            }
                                                        }
                                                    }.models = shoImgBean.urls
                                                    findViewById<MaterialButton>(R.id.ShoImgDown).setOnClickListener {
                                                        // A null or empty list means nothing to save and
                                                        // only shows a prompt.
                                                        if (shoImgBean.urls == null || shoImgBean.urls.isEmpty()) {
                                                            ToolsUtil.prompt(this@ShortToImage, "暂无解析数据")
                                                        } else {
                                                            // The folder is named from ToolsUtil.getDate() and
                                                            // files are numbered from 1 in list order, so three
                                                            // URLs become image - 1.jpg, image - 2.jpg and image
                                                            // - 3.jpg.
                                                            var path = "/storage/emulated/0/途星/短视频图集解析/${ToolsUtil.getDate()}/"
                                                            // left counts downloads still pending and failed
                                                            // records any failure, so one summary prompt appears
                                                            // after the last one; with three URLs where the
                                                            // second fails, left goes 3→2→1→0 and the prompt
                                                            // reports failure.
                                                            var left = shoImgBean.urls.size
                                                            var failed = false
                                                            shoImgBean.urls.forEachIndexed { index, item ->
                                                                downImg(item, "${path}image - ${index+1}.jpg") { s, ss -> runOnUiThread {
                                                                    // Counting runs inside runOnUiThread, so the
                                                                    // callbacks change left and failed one at a time
                                                                    // even though downImg may call back from another
                                                                    // thread.
                                                                    if (s == 1) failed = true
                                                                    if (--left == 0) ToolsUtil.prompt(this, if (failed) "图片保存失败" else "图片已保存至相册")
                                                                } }
                                                            }
                                                        }
                                                    }
                                                }
                                                "300" -> {
                                                    ToolsUtil.jump(this, shoImgBean.msg)
                                                }
                                                "400" -> {
                                                    ToolsUtil.jump2(this, shoImgBean.msg)
                                                }
                                                else -> {
                                                    ToolsUtil.prompt(this, shoImgBean.msg)
                                                }
                                            }
                                        } catch (_: Exception) {
                                            // Any exception while parsing, branching or setting up
                                            // the grid ends in one generic "parse failed" prompt.
                                            ToolsUtil.prompt(this, "解析失败")
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Reached when building the call or execute() throws, for
                                    // example on a network error.
                                    ToolsUtil.prompt(this, "请求失败")
                                    // Reset on the UI thread so the user can retry.
                                    runOnUiThread {
                                        isCurl = false
                                        lin.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ToolsUtil.jump(this, "请先登录")
                }
            }
        }
    }

    /**
     * Downloads url into path through HttpRequest with a desktop-browser User-Agent header; onDown
     * gets (1, path) on failure or a null file and (2, path) on success.
     */
    private fun downImg(url: String, path: String, onDown: ((Int, String) -> Unit)) {
        HttpRequest.build(this, url)
            .addHeaders("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.50 Safari/537.36")
            .doDownload(File(path), object : OnDownloadListener {
                // The failure callback runs without switching threads, unlike the success path
                // below.
                override fun onDownloadFailed(e: Exception?) { onDown(1, path) }
                // Progress updates are ignored.
                override fun onDownloading(progress: Int) { }
                override fun onDownloadSuccess(file: File?) {
                    runOnUiThread {
                        // A null file is reported as a failure even though the download said it
                        // succeeded.
                        if (file != null) {
                            onDown(2, path)
                            // Success is reported first, then the saved file's path is passed to
                            // ToolsUtil.upDateMedia.
                            ToolsUtil.upDateMedia(file.path, this@ShortToImage)
                        } else {
                            onDown(1, path)
                        }
                    }
                }
            }
        )
    }
}
