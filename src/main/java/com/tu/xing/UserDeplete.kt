/*
 * Shows a paged list of the user's 途星 consumption records. Pull-to-refresh and load-more each
 * fetch one page on a background thread and parse the JSON with Gson. They then hand the items to
 * the PageRefreshLayout on the UI thread. Both handlers share the page counter, so refresh must
 * run first to reset it to 1.
 */
package com.tu.xing

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.PageRefreshLayout
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.bean.UsDepleteBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class UserDeplete : AppCompatActivity() {
    private var rv: RecyclerView? = null
    /**
     * Last page requested. Refresh resets it to 1 and each load-more adds one before building the
     * URL.
     */
    var page: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_deplete)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true).init()
        // The callback closes the screen only when it receives 1; other values are ignored.
        TopBar(
            layoutInflater,
            findViewById<LinearLayout>(R.id.UserDepTop),
            "途星消耗明细",
        ) { if (it == 1) finish() }
        rv = findViewById(R.id.UserDepRv)
        // Rows bind UsDepleteBean.Item models to item_view_deplete, the type that addData later
        // supplies.
        rv!!.linear().setup { addType<UsDepleteBean.Item>(R.layout.item_view_deplete) }
        val refresh = findViewById<PageRefreshLayout>(R.id.UserDepPage)
        // The autoRefresh call that ends this chain starts the first load as soon as the screen
        // opens.
        refresh.onRefresh {
            // The blocking execute call runs off the main thread; parsing and list updates go back
            // through runOnUiThread.
            Thread {
                page = 1
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("${Api.deplete}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}&page=${page}")
                    .build()
                try {
                    val response = client.newCall(request).execute()
                    val body = response.body
                    val str = body?.string()
                    this@UserDeplete.runOnUiThread {
                        try {
                            // A null body makes str!! throw here, which lands in the parse-failure
                            // branch below.
                            Log.e("数据", str!!)
                            val gson = Gson()
                            val js = gson.fromJson(str, UsDepleteBean::class.java)
                            // More pages remain while the current page is below the total
                            this.addData(js.data) { page < js.pages }
                            ToolsUtil.prompt(this@UserDeplete, js.msg)
                        } catch (e: Exception) {
                            ToolsUtil.prompt(this@UserDeplete, "解析数据失败")
                            // Only failures end the refresh state by hand; on success addData
                            // settles it.
                            refresh.finishRefresh(false)
                        }
                    }
                } catch (i: Exception) {
                    ToolsUtil.prompt(this@UserDeplete, "请求数据失败")
                    runOnUiThread { refresh.finishRefresh(false) }
                }
            }.start()
        }.autoRefresh()
        refresh.onLoadMore {
            Thread {
                // Worked example: after refresh page is 1, so the first load-more asks for page 2.
                // If pages is 2, then 2 < 2 is false and no further load-more is offered.
                page += 1
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("${Api.deplete}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}&page=${page}")
                    .build()
                try {
                    val response = client.newCall(request).execute()
                    val body = response.body
                    val str = body?.string()
                    this@UserDeplete.runOnUiThread {
                        try {
                            Log.e("数据", str!!)
                            val gson = Gson()
                            val js = gson.fromJson(str, UsDepleteBean::class.java)
                            // Here addData appends to the existing rows, while on refresh it
                            // replaces them.
                            this.addData(js.data) { page < js.pages }
                            ToolsUtil.prompt(this@UserDeplete, js.msg)
                        } catch (e: Exception) {
                            ToolsUtil.prompt(this@UserDeplete, "解析数据失败")
                            refresh.finishLoadMore(false)
                        }
                    }
                } catch (i: Exception) {
                    ToolsUtil.prompt(this@UserDeplete, "请求数据失败")
                    // Marks this load as failed so the footer leaves its loading state.
                    runOnUiThread { refresh.finishLoadMore(false) }
                }
            }.start()
        }
    }
}
