/*
 * Sends the user's text, with the stored user and pass, as a GET query to Api.Couplet on a worker
 * thread. It parses the reply as ImageGenBean and branches on its code string, and only code "200"
 * puts text on screen and reveals the copy and share buttons. The isCurl flag blocks a second
 * request until the first one has been handled, and it is cleared on both the success path and the
 * failure path. A login check runs before any request is made.
 */
package com.tu.xing.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ImageGenBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class Couplet : AppCompatActivity() {
    /**
     * This flag is true from the moment a request starts until its reply or failure is handled. It
     * is read and written only on the main thread, because the click handler sets it and
     * runOnUiThread blocks clear it.
     */
    private var isCurl = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_couplet)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white)
            .navigationBarColor(R.color.white).autoDarkModeEnable(true).init()
        TopBar(layoutInflater, findViewById(R.id.CouTop), "智能对联",
            onListener = {
                if (it == 1) {
                    finish()
                }
            })
        // Copy and share act on whatever CouTxt currently holds. Their row becomes visible only
        // after a "200" reply.
        findViewById<MaterialButton>(R.id.CouCopy).setOnClickListener {
            ToolsUtil.copy(this, findViewById<TextView>(R.id.CouTxt).text.toString())
            ToolsUtil.prompt(this, "已复制")
        }
        findViewById<MaterialButton>(R.id.CouSend).setOnClickListener {
            ToolsUtil.shareStr(this, findViewById<TextView>(R.id.CouTxt).text.toString())
        }
        findViewById<MaterialButton>(R.id.CouTo).setOnClickListener {
            val editText = findViewById<TextInputEditText>(R.id.CouEdit)
            val layout = findViewById<TextInputLayout>(R.id.CouLay)
            val proL = findViewById<LinearLayout>(R.id.CouPro)
            // Empty input marks the field with an error and sends nothing.
            if (TextUtils.isEmpty(editText.text.toString())) {
                layout.error = "请输入内容"
                layout.isErrorEnabled = true
            } else {
                // The keyboard is hidden and the error cleared before the login and busy checks
                // run, so this happens even when no request follows.
                layout.clearFocus()
                UIUtil.hideKeyboard(this)
                layout.isErrorEnabled = false
                val str = editText.text.toString()
                // When the user is not logged in, jump is called with a message instead of making
                // a network call.
                if (ToolsUtil.isLogin()) {
                    if (isCurl) {
                        ToolsUtil.prompt(this, "操作过快")
                    } else {
                        proL.visibility = View.VISIBLE
                        isCurl = true
                        // OkHttp's execute() blocks, so the call runs on a plain Thread, and every
                        // view change goes back through runOnUiThread.
                        Thread {
                            val client = OkHttpClient()
                            // No separator is added before "user=", so Api.Couplet supplies
                            // whatever precedes the query. Each value is form-encoded, so for
                            // example text "a b&c" becomes "a+b%26c".
                            val request = Request.Builder()
                                .url(
                                    Api.Couplet + "user="
                                            + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")
                                            + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8") + "&text=" + URLEncoder.encode(str, "UTF-8")
                                )
                                .build()
                            // This outer catch handles connection and read errors. A null body
                            // reaches Gson as a null string, and Gson returns null for it, so
                            // reading couplet.code then throws and the inner catch handles it.
                            try {
                                val responseData =
                                    client.newCall(request).execute().body?.string()
                                runOnUiThread {
                                    // The spinner is hidden and the flag is cleared before
                                    // parsing, so a malformed reply still unlocks the button.
                                    proL.visibility = View.GONE
                                    isCurl = false
                                    try {
                                        val couplet =
                                            Gson().fromJson(
                                                responseData,
                                                ImageGenBean::class.java
                                            )
                                        // "100" clears the stored login and shows msg. "200" shows
                                        // the generated text and the tools. "300" and "400" hand
                                        // msg to jump and jump2. Any other code just shows msg.
                                        when (couplet.code) {
                                            "100" -> {
                                                ToolsUtil.removeLogin()
                                                ToolsUtil.prompt(
                                                    this@Couplet,
                                                    couplet.msg
                                                )
                                            }
                                            "200"->{
                                                findViewById<LinearLayout>(R.id.CouTools).visibility=View.VISIBLE
                                                findViewById<TextView>(R.id.CouTxt).text=couplet.text
                                                ToolsUtil.prompt(
                                                    this@Couplet,
                                                    couplet.msg
                                                )
                                            }
                                            "300" -> {
                                                ToolsUtil.jump(
                                                    this@Couplet,
                                                    couplet.msg
                                                )
                                            }
                                            "400" -> {
                                                ToolsUtil.jump2(
                                                    this@Couplet,
                                                    couplet.msg
                                                )
                                            }
                                            else -> ToolsUtil.prompt(this, couplet.msg)
                                        }
                                    } catch (e: Exception) {
                                        // Any parse or field-access failure is shown to the user
                                        // with the exception text appended.
                                        ToolsUtil.prompt(
                                            this@Couplet,
                                            "生成失败,$e"
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                // Network failure restores the same state as a reply does, but
                                // shows a fixed message.
                                runOnUiThread {
                                    proL.visibility = View.GONE
                                    isCurl = false
                                    ToolsUtil.prompt(this@Couplet, "请求失败")
                                }
                            }
                        }.start()
                    }
                } else {
                    ToolsUtil.jump(this, "请先登录")
                }
            }
        }
    }
}
