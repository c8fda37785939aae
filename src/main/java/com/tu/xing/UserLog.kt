/*
 * Shows the signed-in user's account screen: it checks the stored credentials with the server,
 * fills in the profile labels and offers daily sign-in, password change, logout and links to other
 * screens. Each network call follows the same path. A plain Thread sends a GET with the
 * URL-encoded user and pass in the query, and the body is parsed with Gson into LoginBean inside
 * runOnUiThread. Result codes are compared as strings. When a call fails, or returns a code that
 * is not handled, the screen calls ToolsUtil.jump and then finishes. Credentials come from
 * ToolsUtil, except for the password change, which reads and writes the MMKV keys "user" and
 * "pass" directly.
 */
package com.tu.xing

import android.content.Intent
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.tu.xing.bean.LoginBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class UserLog : AppCompatActivity() {

    /**
     * The default MMKV store, used only by the password-change flow, which reads the current
     * credentials from it and saves the new password into it.
     */
    private val mmkv = MMKV.defaultMMKV()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_log)

        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).navigationBarColor(R.color.white).autoDarkModeEnable(true).init()

        // The top bar closes this screen only when its callback reports 1.
        TopBar(layoutInflater, findViewById<LinearLayout>(R.id.UserLogTop), "个人中心") { if (it == 1) finish() }

        // An optional "tip" extra is shown as a prompt when the screen opens, and nothing is shown
        // when it is absent.
        intent.getStringExtra("tip")?.let { ToolsUtil.prompt(this, it) }

        // Logout clears the stored login, hands off through ToolsUtil.jump and finishes, so this
        // screen is not left on the back stack.
        findViewById<CardView>(R.id.UserLogOut).setOnClickListener {
            ToolsUtil.removeLogin()
            ToolsUtil.jump(this)
            finish()
        }

        findViewById<MaterialCardView>(R.id.UserLogAiImg).setOnClickListener { startActivity(Intent(this, UserAiImg::class.java)) }

        findViewById<MaterialCardView>(R.id.UserLogTuLay).setOnClickListener { startActivity(Intent(this, UserPay::class.java)) }

        findViewById<MaterialCardView>(R.id.UserLogDep).setOnClickListener { startActivity(Intent(this, UserDeplete::class.java)) }

        findViewById<MaterialCardView>(R.id.UserCouplet).setOnClickListener { startActivity(Intent(this, UserCouplet::class.java)) }

        findViewById<MaterialCardView>(R.id.UserSingIn).setOnClickListener {
            // The already-signed-in check compares the label text with the literal "已签到". That
            // label is only set from the server's singin field, so the guard works only when the
            // server returns exactly that string.
            if (findViewById<TextView>(R.id.UserSingInTxt).text.toString() == "已签到") {
                ToolsUtil.prompt(this@UserLog, "今天已经签到过了")
            } else {
                // The request runs on its own thread because OkHttp's execute() blocks, and views
                // are then touched only inside runOnUiThread.
                Thread {
                    val client = OkHttpClient()
                    val request = Request.Builder().url("${Api.SingIn}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}").build()
                    try {
                        val response = client.newCall(request).execute()
                        val responseData = response.body?.string()
                        runOnUiThread {
                            try {
                                // Gson returns null for a null body, so a missing or malformed
                                // body raises an exception on the code access and falls into the
                                // catch below.
                                val userLogBean = Gson().fromJson(responseData, LoginBean::class.java)
                                // Codes "200" and "500" both show the server message, but only
                                // "200" refreshes the points button and sign-in label. Any other
                                // code, for example "401", leaves through jump with the server
                                // message.
                                if (userLogBean.code == "200" || userLogBean.code == "500") {
                                    ToolsUtil.prompt(this@UserLog, userLogBean.msg)
                                    if (userLogBean.code == "200") {
                                        findViewById<MaterialButton>(R.id.UserLogTu).text = userLogBean.interglar
                                        findViewById<TextView>(R.id.UserSingInTxt).text = userLogBean.singin
                                    }
                                } else {
                                    ToolsUtil.jump(this@UserLog, userLogBean.msg)
                                    // This code is already on the main thread, so runOnUiThread
                                    // runs finish() at once.
                                    runOnUiThread { finish() }
                                }
                            } catch (e: Exception) {
                                ToolsUtil.jump(this@UserLog, "签到失败")
                                runOnUiThread { finish() }
                            }
                        }
                    } catch (e: Exception) {
                        ToolsUtil.jump(this@UserLog, "签到失败")
                        runOnUiThread { finish() }
                    }
                }.start()
            }
        }

        findViewById<MaterialCardView>(R.id.UserLogPass).setOnClickListener {

            // 初始化AlertDialog.Builder
            val builder = MaterialAlertDialogBuilder(this)

            // 设置标题
            builder.setTitle("修改密码")

            val dialogView = layoutInflater.inflate(R.layout.dialog_view_edit, null)
            dialogView.findViewById<TextInputLayout>(R.id.dialog_view_layout).hint = "请输入新密码"
            val dialogEdit = dialogView.findViewById<TextInputEditText>(R.id.dialog_view_edit)

            // Input is limited to ASCII letters and digits.
            dialogEdit.keyListener = DigitsKeyListener.getInstance("1234567890zxcvbnmasdfghjklqwertyuiopZXCVBNMASDFGHJKLQWERTYUIOP")

            builder.setView(dialogView)

            // 设置取消按钮
            builder.setNegativeButton("取消", null)

            // 设置确定按钮
            builder.setPositiveButton("确定") { _, _ ->
                if (dialogEdit.text.toString().isEmpty()) {
                    // The dialog still closes after this prompt, so the user must reopen it to try
                    // again.
                    ToolsUtil.prompt(this, "请输入新密码")
                } else {
                    Thread {
                        val client = OkHttpClient()
                        // 构建请求
                        val request = Request.Builder().url("${Api.modify}user=${URLEncoder.encode(mmkv.decodeString("user")!!, "UTF-8")}&pass=${URLEncoder.encode(mmkv.decodeString("pass")!!, "UTF-8")}&password=${dialogEdit.text}").build()
                        try {
                            // 执行请求并获取响应结果
                            val response = client.newCall(request).execute()
                            val responseData = response.body?.string()
                            runOnUiThread {
                                try {
                                    val userLogBean = Gson().fromJson(responseData, LoginBean::class.java)
                                    ToolsUtil.prompt(this, userLogBean.msg)
                                    if (userLogBean.code == "200") {
                                        // The new password is stored only after a "200" reply, so
                                        // a rejected change keeps the old stored credential.
                                        mmkv.encode("pass", dialogEdit.text.toString())
                                    }
                                } catch (_: Exception) {
                                    ToolsUtil.prompt(this, "修改密码失败")
                                }
                            }
                        } catch (_: Exception) {
                            // This catch covers network and execution errors, which only show a
                            // prompt, unlike sign-in where a failure closes the screen.
                            ToolsUtil.prompt(this, "请求失败")
                        }
                    }.start()
                }
            }

            // 显示AlertDialog
            builder.show()
        }
    }

    /**
     * onStart runs each time the screen becomes visible, including on return from child screens,
     * so the profile fields are fetched again every time.
     */
    override fun onStart() {
        super.onStart()

        // Without a stored login, nothing is requested: the user is sent on with a login prompt
        // and this screen finishes.
        if (ToolsUtil.isLogin()) {
            Thread {
                val client = OkHttpClient()
                // 构建请求
                val request = Request.Builder().url("${Api.login}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}").build()
                try {
                    // 执行请求并获取响应结果
                    val response = client.newCall(request).execute()
                    val responseData = response.body?.string()
                    runOnUiThread {
                        try {
                            val userLogBean = Gson().fromJson(responseData, LoginBean::class.java)
                            // Only a "200" reply fills the username, mail, time, points and
                            // sign-in label. Any other code leaves through jump with the server
                            // message.
                            if (userLogBean.code == "200") {
                                findViewById<TextView>(R.id.UserLogUser).text = ToolsUtil.getUser()
                                findViewById<TextView>(R.id.UserLogMail).text = userLogBean.mail
                                findViewById<TextView>(R.id.UserLogTime).text = userLogBean.time
                                findViewById<MaterialButton>(R.id.UserLogTu).text = userLogBean.interglar
                                findViewById<TextView>(R.id.UserSingInTxt).text = userLogBean.singin
                            } else {
                                ToolsUtil.jump(this@UserLog, userLogBean.msg)
                                runOnUiThread { finish() }
                            }
                        } catch (_: Exception) {
                            // A parse failure and a network failure both end the same way, with
                            // the "登录失败" message and finish().
                            ToolsUtil.jump(this@UserLog, "登录失败")
                            runOnUiThread { finish() }
                        }
                    }
                } catch (_: Exception) {
                    ToolsUtil.jump(this@UserLog, "登录失败")
                    runOnUiThread { finish() }
                }
            }.start()
        } else {
            ToolsUtil.jump(this, "请先登录")
            runOnUiThread { finish() }
        }
    }
}
