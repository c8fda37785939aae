/*
 * Lets the user paste a short-video share link, sends it to a server on a background thread, and
 * shows the returned video address with buttons to open, share or download it. The parse button
 * pulls a URL out of the input, builds a nested MD5 signature and a Base64 copy of it, and
 * requests Api.ShortTo with the login credentials. The JSON reply is mapped through ShoVdiBean's
 * code to a UI action. isCurl is shared between the click handler and the request thread to keep a
 * second parse from starting while one is pending. Download reuses the address held in ShoVidTxt
 * and hands progress to ShortToVideoDownloadListener.
 */
package com.tu.xing.ui

import ando.file.core.FileOpener
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.iammert.tileprogressview.TiledProgressView
import com.kongzue.baseokhttp.HttpRequest
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ShoVdiBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.io.File
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class ShortToVideo : AppCompatActivity() {

    /**
     * Holds the latest download request; each tap on the download button replaces it with a new
     * one built from the shown address.
     */
    private var httpRequest: HttpRequest? = null
    /**
     * True while a parse request is in flight; set on the UI thread before the worker starts and
     * cleared through runOnUiThread in both the success and the failure path, so a tap in between
     * only shows a prompt.
     */
    private var isCurl = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_to_video)
        // 沉浸
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()

        // 顶栏
        TopBar(
            layoutInflater, findViewById(R.id.ShoVidTop), "短视频解析"
        ) {
            // TopBar reports taps through this callback; code 1 closes the screen.
            if (it == 1) finish()
        }

        // 浏览器打开
        findViewById<MaterialCardView>(R.id.ShoVidCard).setOnClickListener {
            // ShoVidTxt receives the parsed video address after a code 200 reply, and opening,
            // sharing and downloading all read it from there.
            FileOpener.openBrowser(this, findViewById<TextView>(R.id.ShoVidTxt).text.toString())
        }
        // 分享链接
        findViewById<MaterialButton>(R.id.ShoVidSend).setOnClickListener {
            ToolsUtil.shareStr(this, findViewById<TextView>(R.id.ShoVidTxt).text.toString())
        }

        // 下载视频
        findViewById<MaterialButton>(R.id.ShoVidDown).setOnClickListener {
            httpRequest = HttpRequest.build(
                this,
                findViewById<TextView>(R.id.ShoVidTxt).text.toString()
            ).addHeaders(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.50 Safari/537.36"
            )

            // 设置下载进度
            val dialogView = layoutInflater.inflate(R.layout.dialog_view_down, null)
            // The tiled progress view inside the dialog is recoloured here and later advanced by
            // the listener's onDownloading.
            val posCircle = dialogView.findViewById<TiledProgressView>(R.id.DiaDownPos)
            posCircle.setColorRes(R.color.green_100)
            posCircle.setLoadingColorRes(R.color.green_700)
            val dialog = MaterialAlertDialogBuilder(
                this
            )
                .setView(dialogView).show()

            // 开始下载
            val filePath = "/storage/emulated/0/途星/短视频解析/${ToolsUtil.getDate()}.mp4"
            // The listener gets the dialog so it can dismiss it on success or failure.
            httpRequest?.doDownload(File(filePath), ShortToVideoDownloadListener(this, dialog, posCircle))
        }

        // 解析
        findViewById<MaterialButton>(R.id.ShoVidBot).setOnClickListener {
            val input = findViewById<TextInputEditText>(R.id.ShoVidEdit)
            val layout = findViewById<TextInputLayout>(R.id.ShoVidLay)
            val pro = findViewById<LinearLayout>(R.id.ShoVidPro)
            // Empty input only shows an error on the text field; no login check or request
            // happens.
            if (TextUtils.isEmpty(input.text.toString())) {
                layout.error = "请输入分享链接"
                layout.isErrorEnabled = true
            } else {
                layout.isErrorEnabled = false
                // When not logged in, the code skips to the jump at the end with a login prompt.
                if (ToolsUtil.isLogin()) {
                    // An empty result from getUrl is treated as an invalid link and only a prompt
                    // is shown.
                    val urlStr = ToolsUtil.getUrl(input.text.toString())
                    if (urlStr.isEmpty()) ToolsUtil.prompt(
                        this,
                        "请输入正确的分享链接"
                    )
                    else {
                        // The Base64 form goes into the url parameter, while the plain form feeds
                        // the signature.
                        val base64Str = ToolsUtil.getBase64(urlStr)
                        layout.clearFocus()
                        UIUtil.hideKeyboard(this)
                        // Checked after hiding the keyboard, so repeated taps while a request is
                        // pending still clear focus but start nothing.
                        if (isCurl) ToolsUtil.prompt(this, "操作过快")
                        else {
                            pro.visibility = View.VISIBLE
                            isCurl = true
                            // OkHttp's execute() blocks, so the request runs on a plain thread and
                            // the view updates below are posted back through runOnUiThread.
                            Thread {
                                // MD5组合签名
                                val sing = ToolsUtil.getMd5(
                                    ToolsUtil.getMd5(ToolsUtil.getMd5(urlStr) + "video") + "md5"
                                )
                                // The sing value above nests three MD5 calls: the hash of urlStr
                                // is suffixed with "video" and hashed, then suffixed with "md5"
                                // and hashed again.
                                val okHttp = OkHttpClient()
                                // Username and password are URL-encoded as UTF-8, while sing and
                                // the Base64 url are appended as they are.
                                val request = Request.Builder()
                                    .url(
                                        Api.ShortTo + "video&sing=" + sing + "&url="
                                                + base64Str
                                                + "&user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")
                                    )
                                    .build()

                                try {
                                    // A failure to connect or read throws into the outer catch,
                                    // which clears isCurl and hides the spinner.
                                    val response = okHttp.newCall(request).execute()
                                    val json = response.body?.string()
                                    // isCurl and the spinner are reset before the body is parsed,
                                    // so a malformed reply still frees the button.
                                    runOnUiThread {
                                        pro.visibility = View.GONE
                                        isCurl = false
                                        try {
                                            val bean =
                                                Gson().fromJson(json, ShoVdiBean::class.java)
                                            // Code 100 shows the message and logs the user out;
                                            // 200 shows the address and reveals the tool row; 300
                                            // and 400 hand the message to the two jump helpers;
                                            // any other code only shows the message.
                                            when (bean.code) {
                                                "100" -> {
                                                    ToolsUtil.prompt(this, bean.msg)
                                                    ToolsUtil.removeLogin()
                                                }

                                                "200" -> {
                                                    ToolsUtil.prompt(this, bean.msg)
                                                    findViewById<TextView>(R.id.ShoVidTxt).text =
                                                        bean.url
                                                    findViewById<LinearLayout>(R.id.ShoVidTools).visibility =
                                                        View.VISIBLE
                                                }

                                                "300" -> ToolsUtil.jump(this, bean.msg)
                                                "400" -> ToolsUtil.jump2(this, bean.msg)
                                                else -> ToolsUtil.prompt(this, bean.msg)
                                            }
                                        } catch (e: Exception) {
                                            // Reached when Gson cannot map the body or the result
                                            // has no usable code, for example when the body is
                                            // null or not valid JSON.
                                            ToolsUtil.prompt(this, "解析失败")
                                        }
                                    }
                                } catch (e: Exception) {
                                    ToolsUtil.prompt(this, "请求失败")
                                    runOnUiThread {
                                        isCurl = false
                                        pro.visibility = View.GONE
                                    }
                                }
                            }.start()
                        }
                    }
                } else ToolsUtil.jump(this, "请先登录")
            }
        }
    }

}
