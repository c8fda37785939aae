package com.tu.xing

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog as CompatDialog
import com.tu.xing.TestSupport.texts
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.ui.Bmi
import com.tu.xing.ui.ChatAiBot
import com.tu.xing.ui.Couplet
import com.tu.xing.ui.ImageBdAi
import com.tu.xing.ui.ImageBdColorize
import com.tu.xing.ui.ImageCompress
import com.tu.xing.ui.ImageToLocal
import com.tu.xing.ui.ImageToTx
import com.tu.xing.ui.ImageTxSwap
import com.tu.xing.ui.LitterGet
import com.tu.xing.ui.ShortToImage
import com.tu.xing.ui.ShortToVideo
import com.tu.xing.ui.VideoToAudio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = TestSupport.setUp()

    private fun launch(): Home {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Home::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(Home::class.java, intent).setup().get()
    }

    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    @Test
    fun launcherShowsHomeWhoseChipsOpenEveryTool() {
        val home = launch()
        val chips = TestSupport.chips(home)
        println("Home shows: " + chips.map { it.text })
        val tools = mapOf(
            "chatBot" to ChatAiBot::class, "AI绘画" to ImageBdAi::class, "人像动漫化" to ImageToTx::class,
            "智能对联" to Couplet::class, "垃圾分类查询" to LitterGet::class, "BMI计算" to Bmi::class,
            "短视频解析" to ShortToVideo::class, "短视频图集解析" to ShortToImage::class,
            "视频提取音频" to VideoToAudio::class, "视频去除音频" to VideoToAudio::class,
            "人脸年龄变化" to ImageToTx::class, "人脸性别转换" to ImageTxSwap::class, "黑白图片上色" to ImageBdColorize::class,
            "图像转素描" to ImageToLocal::class, "图像像素化" to ImageToLocal::class, "图像转LowPoly" to ImageToLocal::class,
            "图像转黑白" to ImageToLocal::class, "图片压缩" to ImageCompress::class)
        assertEquals(tools.keys.sorted(), chips.map { it.text.toString() }.sorted())
        for (chip in chips) {
            chip.performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(chip.text.toString(), tools[chip.text.toString()]!!.java.name, started.component!!.className)
            if (started.hasExtra("type")) assertEquals(chip.text.toString(), started.getStringExtra("type"))
        }
        home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(shadowOf(home).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun homeDataShowsNoticeOnceUpdateAndAd() {
        val data = File("stubs/backend/home.json").readText().replace("\"version\": \"1.0\"", "\"version\": \"9.9\"")
        val file = File.createTempFile("home", ".json").apply { writeText(data); deleteOnExit() }
        System.setProperty("backend.data", file.path)
        try {
            val home = launch()
            assertTrue(dialogTexts().contains("权限申请"))
            waitFor("notice and update dialogs") { dialogTexts().containsAll(listOf("软件公告", "有新版本")) }
            val notice = ShadowDialog.getShownDialogs().first { "软件公告" in texts(it.window!!.decorView) }
            assertTrue(texts(notice.window!!.decorView).any { it.startsWith("欢迎使用途星") })
            (notice as CompatDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            home.findViewById<android.view.View>(R.id.sAdLay).performClick()
            assertEquals("https://www.backend.example/pay/index.php?id=1", TestSupport.opened(home))

            ShadowDialog.reset()
            launch()
            waitFor("update dialog again") { "有新版本" in dialogTexts() }
            assertTrue("软件公告" !in dialogTexts())
        } finally {
            System.clearProperty("backend.data")
        }
    }
}
