/*
 * Shows the signed-in user's couplet generation records as a paged list fetched from a server
 * endpoint, using the stored user name and password as query parameters. A pull-down refresh sets
 * the page counter to 1 and loads; a load-more raises the counter and fetches the next page. Each
 * request runs a blocking OkHttp call on a new thread, then switches to the UI thread to parse the
 * JSON with Gson and give the items to the PageRefreshLayout. The shared page field links both
 * paths, and autoRefresh starts the first load when the screen opens.
 */
package com.tu.xing

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.PageRefreshLayout
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.bean.ItemCouplet
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class UserCouplet : AppCompatActivity() {
    /**
     * Shared by refresh and load-more. It starts at 0, but refresh sets it to 1 before building
     * the URL, so the first request asks for page 1.
     */
    var page = 0 //第几页
    private var rv: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_deplete)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white)
            .navigationBarColor(R.color.white).autoDarkModeEnable(true)
            .init() //全屏显示，statusBarColor状态栏颜色，navigationBarColor虚拟导航键颜色，autoDarkModeEnable自动状态栏字体和导航栏图标变色
        //标题栏封装
        TopBar(layoutInflater, findViewById(R.id.UserDepTop), "对联生成记录") {
            // Only callback code 1 closes the screen; any other code is ignored.
            if (it == 1) finish()
        }
        rv = findViewById(R.id.UserDepRv)
        //绑定资源布局
        rv!!.linear().setup {
            // Only ItemCouplet.Item models are bound, each to the item_view_couplet layout.
            addType<ItemCouplet.Item>(R.layout.item_view_couplet)
            //按钮处理
            onClick(R.id.itCouBot) {
                // The clicked row's model is joined with a blank line, so uplink "A" and allied
                // "B" are shared as "A\n\nB".
                val couplet = getModel<ItemCouplet.Item>(modelPosition)
                val text = couplet.uplink + "\n\n" + couplet.allied
                ToolsUtil.shareStr(this@UserCouplet, text)
            }
        }
        //执行上拉和下拉列表
        val layout = findViewById<PageRefreshLayout>(R.id.UserDepPage)
        layout.onRefresh { //加载新数据
            Thread {
                page = 1
                val client = OkHttpClient()
                val request: Request =
                    Request.Builder()
                        .url(Api.getCouplet + "user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8") + "&page=" + page)
                        .build()
                try {
                    val responseBody = client.newCall(request).execute().body
                    val string = responseBody?.string()
                    // Parsing and addData run on the UI thread because they update the list views.
                    runOnUiThread {
                        try {
                            // A null body makes string!! throw, which the catch below reports as a
                            // parse failure.
                            Log.e("数据", string!!)
                            //添加数据
                            val couplet = Gson().fromJson(string, ItemCouplet::class.java)
                            //更新数据
                            layout.addData(couplet.data) {
                                //是否还有下一页
                                Log.e("数据", "$page - ${couplet.pages}")
                                // Tells the layout whether more pages exist: page 2 of 3 gives
                                // true, so load-more stays enabled; page 3 of 3 gives false.
                                page < couplet.pages
                            }
                            ToolsUtil.prompt(this@UserCouplet, couplet.msg)
                        } catch (e: Exception) {
                            ToolsUtil.prompt(this@UserCouplet, "解析数据失败")
                            // Ends the refresh as failed so the header stops its animation.
                            layout.finishRefresh(false)
                        }
                    }
                } catch (e: Exception) {
                    ToolsUtil.prompt(this@UserCouplet, "请求数据失败")
                    // Exceptions thrown by execute or body reading land here; finishRefresh runs
                    // on the UI thread.
                    runOnUiThread { layout.finishRefresh(false) }
                }
            }.start()
        }.autoRefresh()
        //加载下一页数据
        layout.onLoadMore {
            Thread {
                // The counter is raised before the URL is built, so after a refresh the first
                // load-more requests page 2.
                page++
                val client = OkHttpClient()
                val request: Request =
                    Request.Builder()
                        .url(Api.getCouplet + "user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8") + "&page=" + page)
                        .build()
                try {
                    val responseBody = client.newCall(request).execute().body
                    val string = responseBody?.string()
                    runOnUiThread {
                        try {
                            Log.e("数据", string!!)
                            //添加数据
                            val couplet = Gson().fromJson(string, ItemCouplet::class.java)
                            //更新数据
                            layout.addData(couplet.data) {
                                //是否还有下一页
                                Log.e("数据", "$page - ${couplet.pages}")
                                page < couplet.pages
                            }
                            ToolsUtil.prompt(this@UserCouplet, couplet.msg)
                        } catch (e: Exception) {
                            ToolsUtil.prompt(this@UserCouplet, "解析数据失败")
                            // Ends the load-more as failed, the same way the refresh path ends its
                            // refresh.
                            layout.finishLoadMore(false)
                        }
                    }
                } catch (e: Exception) {
                    ToolsUtil.prompt(this@UserCouplet, "请求数据失败")
                    runOnUiThread { layout.finishLoadMore(false) }
                }
            }.start()
        }
    }
}
