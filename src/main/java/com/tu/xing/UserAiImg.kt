/*
 * Lists the user's AI drawing records in a two-column staggered grid, with pull-to-refresh and
 * paged loading. Both handlers build a GET URL from Api.getAiImg, the encoded credentials and the
 * current page, then run OkHttp on a new thread. They switch to the UI thread to parse the JSON
 * with Gson into ItemAiImgBean and pass its data to the PageRefreshLayout. Refresh resets the
 * shared page counter to 1, and load-more increments it before each request.
 */
package com.tu.xing

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.PageRefreshLayout
import com.drake.brv.utils.setup
import com.drake.brv.utils.staggered
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.bean.ItemAiImgBean
import com.tu.xing.ui.ImageBdAiImg
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class UserAiImg : AppCompatActivity() {
    /**
     * Holds the current page number; the addData predicates read it after each response, so it
     * must equal the page that was just requested.
     */
    var page: Int = 1
    private var rv: RecyclerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_ai_img)
        ImmersionBar.with(this).fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true).init()

        TopBar(layoutInflater, findViewById(R.id.UserAiTop), "AI绘画记录") {
            when(it){
                1->{
                    finish()
                }
            }
        }
        rv = findViewById(R.id.UserAiRv)
        rv!!.staggered(2).setup {
            addType<ItemAiImgBean.ItemBean>(R.layout.item_view_imgai)
            onClick(R.id.itAiImgLay){
                val model = getModel<ItemAiImgBean.ItemBean>(modelPosition)
                // Status is compared as the string "true": those items pass their finished image
                // data to ImageAi as extras. Any other value, including null, sends only taskId to
                // ImageBdAiImg.
                if (model.status == "true"){
                    val intent = Intent(this@UserAiImg, ImageAi::class.java)
                    intent.putExtra("image",model.image)
                    intent.putExtra("time",model.time)
                    intent.putExtra("style",model.style)
                    intent.putExtra("resolution",model.resolution)
                    intent.putExtra("text",model.text)
                    startActivity(intent)
                }else{
                    val intent = Intent(this@UserAiImg, ImageBdAiImg::class.java)
                    intent.putExtra("taskId",model.taskId)
                    startActivity(intent)
                }
            }
        }
        findViewById<PageRefreshLayout>(R.id.UserAiPage).onRefresh {
            Thread {
                page = 1
                // User and password are URL-encoded as UTF-8, so characters such as & or spaces
                // don't break the query string.
                var url = "${Api.getAiImg}txtImg&user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}&page=$page"
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                try {
                    val response = client.newCall(request).execute()
                    val body = response.body?.string()
                    // Adapter updates and finish calls must run on the main thread, so parsing and
                    // display happen inside runOnUiThread.
                    runOnUiThread {
                        try {
                            // A null body throws here and is caught below, which shows the parse
                            // failure message and ends the refresh as failed.
                            Log.e("数据", body!!)
                            val toItemBean = Gson().fromJson(body, ItemAiImgBean::class.java)
                            // more pages remain while the current page is below the total
                            addData(toItemBean.data) {
                                page < toItemBean.pages
                            }

                            ToolsUtil.prompt(this@UserAiImg, toItemBean.msg)
                        } catch (ex: Exception) {
                            ToolsUtil.prompt(this@UserAiImg, "解析数据失败")
                            finishRefresh(false)
                        }
                    }
                } catch (ex: Exception) {
                    ToolsUtil.prompt(this@UserAiImg, "请求数据失败")
                    runOnUiThread { finishRefresh(false) }
                }
            }.start()
        }.autoRefresh()
        findViewById<PageRefreshLayout>(R.id.UserAiPage).onLoadMore {
            Thread {
                // Incremented before the request, so the first load-more after a refresh asks for
                // page 2. With pages = 3, page 2 leaves 2 < 3 true, and page 3 makes it false,
                // which ends paging.
                page++
                var url = "${Api.getAiImg}txtImg&user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}&page=$page"
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                try {
                    val response = client.newCall(request).execute()
                    val body = response.body?.string()
                    runOnUiThread {
                        try {
                            Log.e("数据", body!!)
                            val toItemBean = Gson().fromJson(body, ItemAiImgBean::class.java)
                            addData(toItemBean.data) {
                                page < toItemBean.pages
                            }
                            ToolsUtil.prompt(this@UserAiImg, toItemBean.msg)
                        } catch (ex: Exception) {
                            ToolsUtil.prompt(this@UserAiImg, "解析数据失败")
                            finishLoadMore(false)
                        }
                    }
                } catch (ex: Exception) {
                    ToolsUtil.prompt(this@UserAiImg, "请求数据失败")
                    runOnUiThread { finishLoadMore(false) }
                }
            }.start()
        }
    }
}
