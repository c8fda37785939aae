package com.tu.xing

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.drake.brv.PageRefreshLayout
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.get
import com.tu.xing.TestSupport.next
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.texts
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import com.tu.xing.ui.ImageBdAiImg
import com.tu.xing.ui.Share
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    @Before
    fun setUp() = TestSupport.setUp()

    /** Opens the user center (logged in), taps its [card] and returns the screen that card opened. */
    private fun <T : Activity> fromUserCenter(card: Int, cls: Class<T>): T {
        val center = TestSupport.start(UserLog::class.java).get()
        click(center, card)
        return next(center, cls)
    }

    /** The row view at [i], after a layout pass of [rv]. */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun rows(rv: RecyclerView, n: Int) = waitFor("$n rows") { rv.adapter?.itemCount == n }

    private fun couplets(user: String, n: Int) = repeat(n) { get(Api.Couplet + "user=$user&pass=pw&text=春风$it") }

    /** Submits an AI drawing; a finished one is polled once, which finishes it on the backend. */
    private fun draw(user: String, text: String, finished: Boolean) {
        val task = Regex("\"taskId\":\"(\\w+)\"").find(get(Api.ImgBdAi + "txtImg&user=$user&pass=pw&text=$text&style=水彩&resolution=512*768"))!!.groupValues[1]
        if (finished) get(Api.ImgBdAi + "getImg&taskId=$task")
    }

    private fun sharedText(from: Activity) = shadowOf(from).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun rechargeListsPricesAndOpensThePayPageOfTheChosenRowAndType() {
        val user = TestSupport.login()
        val pay = fromUserCenter(R.id.UserLogTuLay, UserPay::class.java)
        val rv = pay.findViewById<RecyclerView>(R.id.UserPayRey)
        rows(rv, 3)
        val first = row(rv, 0)
        assertEquals(listOf("100", "小试一下", "￥ 6", "￥10"), texts(first))
        assertEquals(1, (first.findViewById<TextView>(R.id.itPayNo).text as Spanned).let { it.getSpans(0, it.length, StrikethroughSpan::class.java).size })
        for ((lay, type) in listOf(R.id.itPayLay1 to "alipay", R.id.itPayLay2 to "wxpay", R.id.itPayLay3 to "qqpay")) {
            row(rv, 1).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(3, texts(dialog.window!!.decorView).count { it == "25" })
            dialog.findViewById<View>(lay).performClick()
            val url = TestSupport.opened(pay)!!
            assertEquals(Api.pay + "user=$user&id=1&type=$type", url)
            assertTrue(get(url).contains("订单未支付</h2><p>账号：$user</p><p>套餐：500 途星，￥25"))
        }
        assertTrue(get(Api.login + "user=$user&pass=pw").contains("\"interglar\":\"100\""))
    }

    @Test
    fun pointsHistoryPagesToTheLastPageAndRefreshesFromTheFirst() {
        val user = TestSupport.login()
        couplets(user, 10)
        val dep = fromUserCenter(R.id.UserLogDep, UserDeplete::class.java)
        val rv = dep.findViewById<RecyclerView>(R.id.UserDepRv)
        val page = dep.findViewById<PageRefreshLayout>(R.id.UserDepPage)
        rows(rv, 10)
        assertEquals("智能对联" to "-2", text(row(rv, 0), R.id.itDepName) to text(row(rv, 0), R.id.itDepVla))
        assertEquals(Color.parseColor("#e57373"), row(rv, 0).findViewById<TextView>(R.id.itDepVla).currentTextColor)
        assertTrue(page.autoLoadMore())
        rows(rv, 11)
        assertEquals("注册赠送" to "+100", text(row(rv, 10), R.id.itDepName) to text(row(rv, 10), R.id.itDepVla))
        assertEquals(Color.parseColor("#81c784"), row(rv, 10).findViewById<TextView>(R.id.itDepVla).currentTextColor)
        assertFalse(page.autoLoadMore())
        couplets(user, 1)
        page.autoRefresh()
        rows(rv, 10)
        assertTrue(page.autoLoadMore())
        rows(rv, 12)
    }

    @Test
    fun aiDrawingRecordsOpenFinishedDrawingsInImageAiAndPendingOnesInThePoller() {
        val user = TestSupport.login()
        draw(user, "星空下的猫", finished = true)
        draw(user, "雨中的狗", finished = false)
        val list = fromUserCenter(R.id.UserLogAiImg, UserAiImg::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.UserAiRv)
        rows(rv, 2)
        assertEquals(2, (rv.layoutManager as StaggeredGridLayoutManager).spanCount)
        assertEquals(View.VISIBLE, row(rv, 0).findViewById<View>(R.id.itAiImgLoa).visibility)
        assertEquals(listOf("星空下的猫", "水彩", "512*768"), texts(row(rv, 1)).filter { it != "正在生成…" })
        assertEquals(View.VISIBLE, row(rv, 1).findViewById<View>(R.id.itAiImgSrcLay).visibility)

        row(rv, 1).performClick()
        val ai = next(list, ImageAi::class.java)
        assertEquals(View.GONE, ai.findViewById<View>(R.id.ImgBdAiLog).visibility)
        assertEquals("水彩 · 512*768", text(ai, R.id.ImgBdAiStyle))
        assertEquals("星空下的猫", text(ai, R.id.ImgBdAiTitle))
        waitFor("the picture") { ai.findViewById<ImageView>(R.id.ImgBdAiSrc).drawable != null }
        val image = ai.intent.getStringExtra("image")!!
        val png = OkHttpClient().newCall(Request.Builder().url(image).build()).execute().body!!.bytes()
        val dir = File(Api.path + "AI绘画")
        val made = generateSequence(dir) { it.parentFile }.filter { !it.exists() }.toList()
        val start = System.currentTimeMillis() - 2000
        try {
            click(ai, R.id.ImgBdAiDown)
            waitTip("图片已保存至相册")
            assertTrue(dir.listFiles()!!.any { it.lastModified() >= start && it.readBytes().contentEquals(png) })
        } finally {
            dir.listFiles()?.filter { it.lastModified() >= start && it.readBytes().contentEquals(png) }?.forEach { it.delete() }
            made.forEach { it.delete() }
        }
        click(ai, R.id.ImgBdAiSend)
        waitFor("Share") { shadowOf(ai).peekNextStartedActivity()?.component?.className == Share::class.java.name }
        assertEquals("AI绘画", shadowOf(ai).nextStartedActivity.getStringExtra("name"))

        row(rv, 0).performClick()
        val poller = next(list, ImageBdAiImg::class.java)
        waitFor("the drawing") { poller.findViewById<View>(R.id.ImgBdAiLog).visibility == View.GONE }
        assertEquals("雨中的狗", text(poller, R.id.ImgBdAiTitle))
        waitFor("its picture") { poller.findViewById<ImageView>(R.id.ImgBdAiSrc).drawable != null }
    }

    @Test
    fun coupletRecordsListTheUsersCoupletsAndShareOneAsText() {
        val user = TestSupport.login()
        couplets(user, 2)
        val list = fromUserCenter(R.id.UserCouplet, UserCouplet::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.UserDepRv)
        rows(rv, 2)
        val lines = texts(row(rv, 0))
        assertEquals("春风1", lines[0].take(3))
        row(rv, 0).findViewById<View>(R.id.itCouBot).performClick()
        assertEquals(lines[0] + "\n\n" + lines[1], sharedText(list))
    }

    @Test
    fun recordListsStopAtTheirLastPage() {
        val user = TestSupport.login()
        get(Api.SingIn + "user=$user&pass=pw")
        repeat(10) { draw(user, "画$it", finished = false) }
        val ai = fromUserCenter(R.id.UserLogAiImg, UserAiImg::class.java)
        val aiRv = ai.findViewById<RecyclerView>(R.id.UserAiRv)
        val aiPage = ai.findViewById<PageRefreshLayout>(R.id.UserAiPage)
        rows(aiRv, 10)
        assertFalse("exactly one full page", aiPage.autoLoadMore())
        draw(user, "画10", finished = false)
        aiPage.autoRefresh()
        waitFor("refreshed") { text(row(aiRv, 0), R.id.itAiImgText) == "画10" }
        assertTrue(aiPage.autoLoadMore())
        rows(aiRv, 11)
        assertFalse(aiPage.autoLoadMore())

        couplets(TestSupport.login(), 11)
        val cou = TestSupport.start(UserCouplet::class.java).get()
        val couPage = cou.findViewById<PageRefreshLayout>(R.id.UserDepPage)
        rows(cou.findViewById(R.id.UserDepRv), 10)
        assertTrue(couPage.autoLoadMore())
        rows(cou.findViewById(R.id.UserDepRv), 11)
        assertFalse(couPage.autoLoadMore())
    }

    @Test
    fun emptyListsAndFailedRequestsShowTheirMessages() {
        TestSupport.login()
        val cou = TestSupport.start(UserCouplet::class.java).get()
        waitTip("暂无更多对联记录")
        assertEquals(0, cou.findViewById<RecyclerView>(R.id.UserDepRv).adapter!!.itemCount)
        assertFalse(cou.findViewById<PageRefreshLayout>(R.id.UserDepPage).autoLoadMore())
        val ai = TestSupport.start(UserAiImg::class.java).get()
        waitTip("暂无更多绘画记录")
        assertEquals(0, ai.findViewById<RecyclerView>(R.id.UserAiRv).adapter!!.itemCount)

        TestSupport.deadProxy()
        TestSupport.start(UserDeplete::class.java)
        waitTip("请求数据失败")
        TestSupport.start(UserPay::class.java)
        waitTip("数据加载失败")
    }
}
