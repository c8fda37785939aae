/*
 * Lets the user pick one image file, sends it base64-encoded in a form POST to a colorizing
 * endpoint with the stored user credentials in the query string, and shows the image that comes
 * back. The picker callback writes the chosen path into a TextView, and the convert button reads
 * that text back, so the TextView is what carries the selection between the two handlers. The
 * isCurl flag blocks a second request while one is running and is cleared on each path that ends
 * the request. The returned bitmap is kept in mBitmap, which the save and share buttons need
 * before they do anything.
 */
package com.tu.xing.ui

import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector
import ando.file.selector.FileType

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ImageGenBean
import com.tu.xing.util.Base64Util
import com.tu.xing.util.FileUtil
import com.tu.xing.util.ImageToBase64
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar

import java.io.File
import java.net.URLEncoder

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageBdColorize : AppCompatActivity() {

    /**
     * The picker's result is handed to the selector with request code 1, which matches
     * setRequestCode(1) below. mFileSelector stays null until the file card is first tapped, so a
     * result that arrives with no selector is dropped by the safe call.
     */
    private val mStartForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            mFileSelector?.obtainResult(1, result.resultCode, result.data)
        }

    private var mFileSelector: FileSelector? = null
    /**
     * True from the moment a colorize request starts until its outcome is handled back on the UI
     * thread; it is checked and changed only on the UI thread.
     */
    private var isCurl = false
    private var mBitmap: Bitmap? = null
    /**
     * Rebuilt on every save tap and set to null after a successful colorize.
     */
    private var filePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_bd_colorize)

        ImmersionBar.with(this)
            .fitsSystemWindows(true) // 解决状态栏和布局重叠问题，任选其一
            .statusBarColor(R.color.white) //默认状态栏颜色
            .navigationBarColor(R.color.white) //默认导航栏颜色
            .autoDarkModeEnable(true) //自动状态栏字体和导航栏图标变色，必须指定状态栏颜色和导航栏颜色才可以自动变色哦
            .init()

        // 设置顶部标题栏
        val top = findViewById<LinearLayout>(R.id.ImgBdCoTop)
        // State 1 closes the screen; any other state shows the help dialog describing the size and
        // format limits.
        TopBar(layoutInflater, top, "黑白图片上色", true) { state: Int ->
            if (state == 1) {
                finish()
            } else {
                MaterialAlertDialogBuilder(this).setTitle("黑白图片上色")
                    .setMessage("上传一张图片，智能识别黑白图像内容并填充色彩，使黑白图像变得鲜活。\n\nbase64编码后大小不超过10M(参考：原图大约为8M以内），最短边至少10px，最长边最大5000px，长宽比4：1以内,支持PNG、JPG、BMP格式。\n\nps：本站不会记录任何原图信息，服务技术由百度智能云提供。")
                    .setPositiveButton("确定", null).show()
            }
        }

        // 文件选择
        findViewById<MaterialCardView>(R.id.ImgBdCoFileSel).setOnClickListener {
            // A new selector is built on each tap and replaces the old one, so the activity result
            // always goes to the latest selector.
            mFileSelector = FileSelector.with(this, mStartForResult)
                .setRequestCode(1)
                .setMultiSelect()
                .setExtraMimeTypes("image/*")
                .filter { fileType, uri ->
                    when (fileType) {
                        // Images pass only when the URI has a non-blank path and is not a GIF;
                        // video, audio and every other type are rejected.
                        FileType.IMAGE -> uri != null && uri.path != null && !uri.path!!.isBlank() && !FileUtils.isGif(
                            uri
                        )
                        FileType.VIDEO -> {
                            false
                        }
                        FileType.AUDIO -> {
                            false
                        }
                        else -> {
                            false
                        }
                    }
                }
                .callback(object : FileSelectCallBack {
                    override fun onSuccess(results: List<FileSelectResult>?) {
                        if (!results.isNullOrEmpty()) {
                            // 8388608 bytes is 8 × 1024 × 1024, the 8 MB limit given in the help
                            // text. Multi-select is on, but only the first result is used. A file
                            // that is too large leaves the previous text, and so the previous
                            // selection, unchanged.
                            if (results[0].fileSize < 8388608) {
                                findViewById<TextView>(R.id.ImgBdCoFileSelTxt).text =
                                    results[0].filePath
                            } else {
                                ToolsUtil.prompt(this@ImageBdColorize, "图片文件过大")
                            }
                        }
                    }


                    // Picker errors are ignored, so the TextView keeps whatever it showed before.
                    override fun onError(e: Throwable?) {

                    }
                }).choose()
        }

        // 保存图片
        findViewById<MaterialButton>(R.id.ImgBdCoDown).setOnClickListener {
            FileUtils.createDirectory("/storage/emulated/0/途星/黑白图片上色/")
            // The name takes a date string from ToolsUtil.getDate(), so a new file is written for
            // each save rather than overwriting one fixed file.
            filePath = "/storage/emulated/0/途星/黑白图片上色/image - " + ToolsUtil.getDate() + ".jpeg"
            // mBitmap is set only by a successful colorize response, so saving before that only
            // shows a prompt.
            if (mBitmap != null) {
                FileUtils.write2File(mBitmap!!, filePath!!, true)
                ToolsUtil.upDateMedia(filePath!!, this)
                ToolsUtil.prompt(this, "图片已保存至相册")
            } else {
                ToolsUtil.prompt(this, "请先转换图像")
            }
        }

        // 分享图片
        findViewById<MaterialButton>(R.id.ImgBdCoSend).setOnClickListener {
            // Sharing needs the same converted bitmap as saving.
            if (mBitmap != null) {
                val share = ShareUtil(this, "黑白图片上色")
                share.init(mBitmap!!)
            } else {
                ToolsUtil.prompt(this, "请先转换图像")
            }
        }

        // 开始上色
        findViewById<MaterialButton>(R.id.ImgBdCoTo).setOnClickListener {
            val textView = findViewById<TextView>(R.id.ImgBdCoFileSelTxt)
            val pro = findViewById<LinearLayout>(R.id.ImgBdCoPro)
            val fileStr = textView.text.toString()

            // The placeholder text doubles as the "nothing selected" marker, because the selected
            // path lives only in this TextView.
            if (fileStr == "未选择文件") {
                ToolsUtil.prompt(this, "请选择文件")
            } else {
                val file = File(fileStr)
                // The file may have been removed after it was picked; resetting the text to the
                // placeholder makes the next tap ask for a new selection.
                if (!file.exists()) {
                    ToolsUtil.prompt(this, "文件不存在")
                    textView.text = "未选择文件"
                } else {
                    if (ToolsUtil.isLogin()) {
                        // This guard allows one request at a time; a tap while one is still
                        // running only shows a "too fast" prompt.
                        if (!isCurl) {
                            pro.visibility = View.VISIBLE
                            isCurl = true
                            try {
                                // The file is read and encoded on the UI thread before the worker
                                // starts. A failure here falls to the outer catch, which hides the
                                // progress view and clears isCurl again.
                                val imgBytes = FileUtil.readFileByBytes(file.path)
                                val base64Str: String = Base64Util.encode(imgBytes)
                                // The call runs on a separate thread because execute() blocks
                                // until the server replies.
                                val thread = Thread {
                                    val client = OkHttpClient()
                                    val formBody = FormBody.Builder()
                                        .add("image", base64Str)
                                        .build()

                                    // User name and password are URL-encoded as UTF-8 and appended
                                    // straight after Api.ImgBdColorize, so that constant must
                                    // already end with "?" or "&" for the query to be well formed.
                                    val request = Request.Builder()
                                        .url(Api.ImgBdColorize + "user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8"))
                                        .post(formBody)
                                        .build()
                                    try {
                                        val response = client.newCall(request).execute()
                                        // The body is read on the worker thread, because reading
                                        // it can block; only the resulting string goes to the UI
                                        // thread.
                                        val body: String? = response.body?.string()

                                        // Progress is hidden and isCurl cleared before parsing, so
                                        // a bad or empty response still leaves the button usable.
                                        runOnUiThread {
                                            pro.visibility = View.GONE
                                            isCurl = false
                                            try {
                                                // 给 Json 中取值
                                                val imageGenBean =
                                                    Gson().fromJson(body, ImageGenBean::class.java)
                                                // Branches on the server's code: "100" clears the
                                                // login and shows the message, "200" decodes and
                                                // shows the image and reveals the save and share
                                                // tools, "300" and "400" go to ToolsUtil.jump and
                                                // jump2 with the message, and any other code only
                                                // shows the message.
                                                when (imageGenBean.code) {
                                                    "100" -> {
                                                        ToolsUtil.removeLogin()
                                                        ToolsUtil.prompt(this, imageGenBean.msg)
                                                    }
                                                    "200" -> {
                                                        findViewById<LinearLayout>(R.id.ImgBdCoTools).visibility =
                                                            View.VISIBLE
                                                        // 把 base64 转为 bitmap 图片并显示
                                                        mBitmap = ImageToBase64.base64ToBitmap(
                                                            imageGenBean.image
                                                        )
                                                        findViewById<ImageView>(R.id.ImgBdCoSrc).setImageBitmap(
                                                            mBitmap
                                                        )

                                                        filePath = null
                                                        ToolsUtil.prompt(this, imageGenBean.msg)
                                                    }
                                                    "300" -> {
                                                        ToolsUtil.jump(this, imageGenBean.msg)
                                                    }
                                                    "400" -> {
                                                        ToolsUtil.jump2(this, imageGenBean.msg)
                                                    }
                                                    else -> {
                                                        ToolsUtil.prompt(this, imageGenBean.msg)
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                // This catches any failure while parsing or
                                                // decoding, including a null body that makes
                                                // imageGenBean null, and shows the exception text.
                                                ToolsUtil.prompt(this, "生成失败," + e.toString())
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // This catches network or read failures from execute() or
                                        // body reading; it resets the same UI state as a normal
                                        // response before showing the prompt.
                                        runOnUiThread {
                                            pro.visibility = View.GONE
                                            isCurl = false
                                            ToolsUtil.prompt(this, "请求失败")
                                        }
                                    }
                                }
                                thread.start()
                            } catch (e: Exception) {
                                pro.visibility = View.GONE
                                isCurl = false
                                ToolsUtil.prompt(this, "图片转换base64编码失败")
                            }
                        } else {
                            ToolsUtil.prompt(this, "操作过快")
                        }
                    } else {
                        // Without a login no file is read and no request is made.
                        ToolsUtil.jump(this, "请先登录")
                    }
                }
            }
        }

    }


}
