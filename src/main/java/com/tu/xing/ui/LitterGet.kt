/*
 * Looks up how a typed item is sorted as litter by calling a remote endpoint, then lists the
 * matches. A button click checks the input field, and a background thread builds a signed GET URL,
 * runs the blocking OkHttp call and posts the raw body back to the main thread. There showResult
 * parses it with Gson into LitterBean items and binds them to a RecyclerView. Tapping a row opens
 * a dialog with that item's type and message.
 */
package com.tu.xing.ui

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.LitterBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class LitterGet : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_litter_get)
        // 沉浸式状态栏
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        // The TopBar callback passes an int; only the value 1 closes the screen, and other values
        // are ignored here.
        TopBar(layoutInflater, findViewById(R.id.LitterTop), "垃圾分类查询") {
            if (it == 1) {
                finish()
            }
        }
        // 垃圾分类查询
        findViewById<MaterialButton>(R.id.LitterBot).setOnClickListener {
            val edit = findViewById<TextInputEditText>(R.id.LitterEdit)
            val layout = findViewById<TextInputLayout>(R.id.LitterLay)
            // 判空
            if (TextUtils.isEmpty(edit.text.toString())) {
                layout.error = "请输入搜索内容"
                layout.isErrorEnabled = true
            } else {
                // Focus is cleared and the keyboard hidden before the request so the result list
                // is not covered, and any error state left from an earlier empty attempt is reset.
                layout.clearFocus()
                UIUtil.hideKeyboard(this)
                layout.isErrorEnabled = false
                // The text is read once on the main thread and captured, so the worker thread
                // never touches the view.
                val msg = edit.text.toString()
                // 请求数据
                Thread {
                    // 签名: md5(md5(md5(msg) + "litter") + "md5")
                    val sing = ToolsUtil.getMd5(ToolsUtil.getMd5(ToolsUtil.getMd5(msg) + "litter") + "md5")
                    // 创建请求
                    val client = OkHttpClient()
                    // 设置参数
                    val url =
                        "${Api.api}litter&sing=$sing&msg=" +
                            URLEncoder.encode(msg, "UTF-8")
                    // Only msg is percent-encoded as UTF-8, while the signature is computed from
                    // the raw text, not the encoded form.
                    val request = Request.Builder()
                        .url(url)
                        .build()
                    // 执行请求
                    try {
                        // execute() blocks until the response arrives, which is why the whole
                        // request runs on this Thread instead of the main thread; any network or
                        // I/O exception ends in the catch below.
                        val response = client.newCall(request).execute()
                        val body = response.body
                        val result = body?.string()
                        // Views may only be changed on the main thread, so parsing and binding are
                        // posted there; result is null when the response has no body.
                        runOnUiThread {
                            showResult(result, this)
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            ToolsUtil.prompt(this, "查询失败")
                        }
                    }
                }.start()
            }
        }
    }

    // 显示结果
    private fun showResult(result: String?, context: LitterGet) {
        // A parse or binding failure, such as a body that is not a JSON array of LitterBean
        // objects, drops to the catch and shows the failure prompt instead of crashing.
        try {
            // 转成list
            val list = Gson().fromJson<ArrayList<LitterBean>>(
                result,
                object :
                    TypeToken<ArrayList<LitterBean>>() {}.type
            )
            // 设置列表
            context.findViewById<RecyclerView>(R.id.LitterRey).linear().setup {
                // Each LitterBean row uses item_view_litter, and a click on its itLitterLay view
                // reads that row's own model.
                addType<LitterBean>(R.layout.item_view_litter)
                onClick(R.id.itLitterLay) {
                    val model = getModel<LitterBean>()
                    // 弹窗显示分类详情
                    MaterialAlertDialogBuilder(context)
                        .setTitle(model.type)
                        .setMessage(model.msg)
                        .setPositiveButton("确定", null)
                        .show()
                }
            }.models =
                list
            // 显示搜索结果
            ToolsUtil.prompt(context, if (list.isNotEmpty()) "查询成功" else "暂无数据记录")
        } catch (e: Exception) {
            context.runOnUiThread {
                ToolsUtil.prompt(context, "查询失败")
            }
        }
    }
}
