/*
 * Creates an account by sending a user name, password and email as URL-encoded query parameters to
 * Api.register on a background thread. The isReg flag blocks repeat taps while a request is
 * running. The server's RegBean msg is shown as the result.
 */
package com.tu.xing

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.bean.RegBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class Register : AppCompatActivity() {

    /**
     * True when a new registration may start; it is set false while a request runs and back to
     * true on every outcome.
     */
    private var isReg = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .navigationBarColor(R.color.white)
                .autoDarkModeEnable(true)
                .init()

        //顶部通用栏
        TopBar(layoutInflater, findViewById(R.id.RegTop), "注册账号") { if (it == 1) finish() }


        findViewById<MaterialCardView>(R.id.RegLog).setOnClickListener {
            // Taps made while a request is still pending are ignored.
            if (!isReg) return@setOnClickListener
            val user = findViewById<TextInputEditText>(R.id.UserEdit).text.toString()
            val pass = findViewById<TextInputEditText>(R.id.PassEdit).text.toString()
            val mail = findViewById<TextInputEditText>(R.id.MaliEdit).text.toString()
            // All three fields must be non-empty before the flag is cleared and the request
            // starts.
            if (user.isNotEmpty() && pass.isNotEmpty() && mail.isNotEmpty()) {
                isReg = false
                Thread {
                    val okHttpClient = OkHttpClient()
                    val request: Request = Request.Builder()
                        .url("${Api.register}user=${URLEncoder.encode(user, "UTF-8")}&pass=${URLEncoder.encode(pass, "UTF-8")}&mail=${URLEncoder.encode(mail, "UTF-8")}")
                        .build()
                    try {
                        val response = okHttpClient.newCall(request).execute()
                        val ret = response.body?.string()
                        runOnUiThread {
                            // The flag is reset on the UI thread before parsing, so even a body
                            // that cannot be parsed allows another attempt.
                            isReg = true
                            try {
                                val login = Gson().fromJson(ret, RegBean::class.java)
                                ToolsUtil.prompt(this@Register, login.msg)
                            } catch (e: Exception) {
                                // The raw body is logged; a null body is logged as the text null.
                                Log.e("注册",ret.toString())
                                ToolsUtil.prompt(this@Register, "注册失败")
                            }
                        }
                    } catch (e: Exception) {
                        // A failed call also resets the flag, so the user can try again.
                        isReg = true
                        ToolsUtil.prompt(this@Register, "请求失败")
                    }
                }.start()
            } else {
                ToolsUtil.prompt(this@Register, "请输入完整")
            }
        }
    }

}
