/*
 * Lets a user sign in with a name and password, open registration, or ask for a password reset by
 * email. Both network actions run a blocking OkHttp call on a new Thread. They then switch back
 * with runOnUiThread to parse the JSON body with Gson and show a prompt. A successful login saves
 * the credentials in the default MMKV store, passes the response message to ToolsUtil.jump2 and
 * closes this screen.
 */
package com.tu.xing

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.tu.xing.bean.LoginBean
import com.tu.xing.bean.RegBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import android.widget.TextView
import java.net.URLEncoder

class Login : AppCompatActivity() {

    /**
     * Default MMKV instance that receives the user and pass keys after a successful login.
     */
    private val mmkv = MMKV.defaultMMKV()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()

        //顶部通用栏
        TopBar(layoutInflater, findViewById(R.id.LogTop), "登录账号") { if (it == 1) finish() }

        // An optional "tip" extra from the launching screen is shown as a prompt as soon as this
        // screen opens.
        intent.getStringExtra("tip")?.let { ToolsUtil.prompt(this@Login, it) }
        /**
         * 注册
         */
        findViewById<TextView>(R.id.LogReg).setOnClickListener { startActivity(Intent(this@Login, Register::class.java)) }
        /**
         * 登录
         */
        findViewById<MaterialCardView>(R.id.LogIn).setOnClickListener {
            val user = findViewById<TextInputEditText>(R.id.UserEdit).text.toString()
            val pass = findViewById<TextInputEditText>(R.id.PassEdit).text.toString()
            // Both fields must be non-empty; otherwise no request is made and only the
            // fill-in-everything prompt appears.
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                Thread {
                    val okHttpClient = OkHttpClient()
                    val request: Request = Request.Builder()
                        .url("${Api.login}user=${URLEncoder.encode(user, "UTF-8")}&pass=${URLEncoder.encode(pass, "UTF-8")}")
                        .build()
                    try {
                        val response = okHttpClient.newCall(request).execute()
                        // A null body makes ret!! throw inside the UI-thread block, where the
                        // catch shows it as a login failure.
                        val ret = response.body?.string()
                        runOnUiThread {
                            try {
                                Log.e("登录", ret!!)
                                val login = Gson().fromJson(ret, LoginBean::class.java)
                                // Only the string code "200" counts as success; any other code
                                // shows the server's msg instead.
                                if (login.code == "200") {
                                    mmkv.encode("user", user)
                                    mmkv.encode("pass", pass)
                                    // The credentials are stored before ToolsUtil.jump2 is called,
                                    // and finish then removes the login screen.
                                    ToolsUtil.jump2(this@Login, login.msg)
                                    finish()
                                } else {
                                    ToolsUtil.prompt(this@Login, login.msg)
                                }
                            } catch (e: Exception) {
                                ToolsUtil.prompt(this@Login, "登录失败")
                            }
                        }
                    } catch (e: Exception) {
                        // Reached when the call itself throws, for example on a network error,
                        // before any body is read.
                        ToolsUtil.prompt(this@Login, "登录失败")
                    }
                }.start()
            } else {
                ToolsUtil.prompt(this@Login, "请输入完整")
            }
        }
        /**
         * 忘记密码
         */
        findViewById<TextView>(R.id.LogFor).setOnClickListener {
            // The dialog content is inflated again on every tap, so each dialog starts with its
            // own empty email field.
            val inflate = layoutInflater.inflate(R.layout.dialog_view_edit, null)
            inflate.findViewById<TextInputLayout>(R.id.dialog_view_layout).hint = "请输入邮箱账号"
            val edit = inflate.findViewById<TextInputEditText>(R.id.dialog_view_edit)
            MaterialAlertDialogBuilder(this@Login)
                .setTitle("忘记密码")
                .setView(inflate)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ ->
                    if (edit.text.toString().isEmpty()) {
                        ToolsUtil.prompt(this@Login, "请输入邮箱账号")
                    } else {
                        // Like login, the request runs off the main thread, with the email
                        // URL-encoded onto the end of Api.forget.
                        Thread {
                            val okHttpClient = OkHttpClient()
                            val request = Request.Builder()
                                .url("${Api.forget}${URLEncoder.encode(edit.text.toString(), "UTF-8")}")
                                .build()
                            try {
                                val response = okHttpClient.newCall(request).execute()
                                val body = response.body?.string()
                                runOnUiThread {
                                    try {
                                        // The RegBean msg is shown whatever the outcome of the
                                        // reset; only a body that cannot be parsed shows the
                                        // fallback text.
                                        val msg = Gson().fromJson(body, RegBean::class.java)
                                        ToolsUtil.prompt(this@Login, msg.msg)
                                    } catch (e: Exception) {
                                        ToolsUtil.prompt(this@Login, "找回失败")
                                    }
                                }
                            } catch (err: Exception) {
                                ToolsUtil.prompt(this@Login, "请求失败")
                            }
                        }.start()
                    }

                }.show()
        }

    }
}
