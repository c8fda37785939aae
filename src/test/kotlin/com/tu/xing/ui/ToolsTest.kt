/*
 * Robolectric tests for the litter search, BMI and image compression tools. Each test opens a
 * tool, checks its input errors, runs it, and then checks the result views, colours, saved files,
 * clipboard and the Share screen it opens. The BMI test follows the shared panel snapshot as far
 * as the JPEG sent through the app's file provider. The compression test checks the output file on
 * disk and the size saving shown for it. v is a typed findViewById shorthand, with the view type
 * inferred at each call site.
 */
package com.tu.xing.ui

import ando.file.core.FileSizeUtils
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.tu.xing.R
import com.tu.xing.TestSupport
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.openTool
import com.tu.xing.TestSupport.pick
import com.tu.xing.TestSupport.picture
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.texts
import com.tu.xing.TestSupport.type
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.setUp()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    @Test
    fun litterListsEachClassWithItsIconColourAndAdvice() {
        // openTool opens the screen by the name the tool list shows for it.
        val litter = openTool("垃圾分类查询", LitterGet::class.java)
        click(litter, R.id.LitterBot)
        assertEquals("请输入搜索内容", litter.v<TextInputLayout>(R.id.LitterLay).error)

        // One query naming four items gives one row each.
        type(litter, R.id.LitterEdit, "废电池、西瓜皮、烟头和旧报纸")
        click(litter, R.id.LitterBot)
        val list = litter.v<RecyclerView>(R.id.LitterRey)
        waitFor("rows") { list.childCount == 4 }
        val rows = (0 until 4).map { list.getChildAt(it) }
        // Rows come back as recyclable, dry, wet, hazardous whatever order the query used; drop(1)
        // skips the first text in each row, leaving item and class.
        assertEquals(listOf("旧报纸", "可回收垃圾", "烟头", "干垃圾", "西瓜皮", "湿垃圾", "废电池", "有害垃圾"), rows.flatMap { texts(it).drop(1) })
        // Icons are listed in the same order as the rows, so zip pairs each row with its class's
        // drawable and tint.
        val icons = mapOf(R.drawable.garbage_recyclable to "#81c784", R.drawable.garbage_dry to "#ffd54f",
            R.drawable.garbage_wet to "#64b5f6", R.drawable.garbafe_hazardous to "#e57373")
        rows.zip(icons.entries).forEach { (row, icon) ->
            val button = row.findViewById<MaterialButton>(R.id.itLitterImg)
            // createdFromResId proves which resource the button's icon was loaded from, and the
            // tint must be that class's colour.
            assertEquals(icon.key, shadowOf(button.icon).createdFromResId)
            assertTrue(button.icon is BitmapDrawable)
            assertEquals(Color.parseColor(icon.value), button.iconTint.defaultColor)
        }
        // Clicking the hazardous row opens a dialog with the class name and its disposal advice.
        rows[3].performClick()
        val dialog = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(dialog.toString(), dialog.containsAll(listOf("有害垃圾", "轻放，防止破损或泄漏，投放到有害垃圾桶。")))

        // An unknown item gives a tip and leaves the list empty.
        type(litter, R.id.LitterEdit, "月球石头")
        click(litter, R.id.LitterBot)
        waitTip("暂无数据记录")
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun bmiShowsCategoryAndSharesThePanelThroughTheFileProvider() {
        val bmi = openTool("BMI计算", Bmi::class.java)
        click(bmi, R.id.BmiBot)
        assertEquals("请输入身高", bmi.v<TextInputLayout>(R.id.BmiHeightLay).error)
        type(bmi, R.id.BmiHeightEdit, "175")
        click(bmi, R.id.BmiBot)
        assertEquals("请输入体重", bmi.v<TextInputLayout>(R.id.BmiWidthLay).error)
        type(bmi, R.id.BmiWidthEdit, "70")
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma; the panel must still read 22.86 with a
        // point, and the old default is restored in finally so other tests keep it.
        Locale.setDefault(Locale.GERMANY) // a comma before the decimals
        try {
            click(bmi, R.id.BmiBot)
        } finally {
            Locale.setDefault(locale)
        }
        val panel = texts(bmi.v(R.id.BmiToolsLay))
        // 70 / 1.75² = 22.857…, shown as 22.86 and counted as 正常.
        assertEquals(listOf("正常", "175 CM", "70 KG", "22.86 BMI"), panel.take(4))
        assertTrue(panel[4].startsWith("你的体重很健康"))
        assertEquals(Color.parseColor("#81c784"), bmi.v<TextView>(R.id.BmiTxt1).currentTextColor)
        assertEquals(Color.parseColor("#c8e6c9"), bmi.v<MaterialCardView>(R.id.BmiToolsCard).cardBackgroundColor.defaultColor)

        // The share snapshot is taken from the laid-out panel, so it must have a non-zero size
        // first.
        waitFor("panel laid out") { bmi.v<View>(R.id.BmiToolsLay).height > 0 }
        click(bmi, R.id.BmiSend)
        val share = TestSupport.next(bmi, Share::class.java)
        // The snapshot matches the panel's size, and its corner pixel is within 4 per channel of
        // the card's background colour.
        val snapshot = File(share.intent.getStringExtra("path")!!)
        val lay = bmi.v<View>(R.id.BmiToolsLay)
        val shot = BitmapFactory.decodeFile(snapshot.path)
        assertEquals(listOf(lay.width, lay.height), listOf(shot.width, shot.height))
        val corner = shot.getPixel(2, 2)
        assertTrue(listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(corner) - it(Color.parseColor("#c8e6c9"))) <= 4 })
        assertEquals("途星 · BMI计算", text(share, R.id.ShareTxt))
        waitFor("snapshot shown") { share.v<ImageView>(R.id.ShareSrc).drawable is BitmapDrawable && share.v<View>(R.id.ShareLay).height > 0 }

        // Sending goes out as ACTION_SEND with a content URI from the app's file provider; the
        // stream starts with the JPEG marker FF D8 and is as wide as ShareLay.
        click(share, R.id.ShareBot)
        val send = shadowOf(share).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.tu.xing.andoFileProvider", uri.authority)
        val jpeg = share.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(share.v<View>(R.id.ShareLay).width, sent.width)
        // Deletes the snapshot and the file behind the URI, which sits in the snapshot's folder
        // under the URI's last path segment.
        listOf(snapshot, File(snapshot.parentFile, uri.lastPathSegment!!)).forEach { it.delete() }
    }

    @Test
    fun bmiCategoryBoundsFollowTheRoundedValue() {
        val bmi = TestSupport.start(Bmi::class.java, Intent(RuntimeEnvironment.getApplication(), Bmi::class.java)).get()
        // At 100 cm the BMI equals the weight, so each weight below is the BMI itself.
        type(bmi, R.id.BmiHeightEdit, "100")
        // 23.996 rounds to 24.00 and so counts as 偏重: categories follow the rounded value, with
        // bounds at 18.5, 24 and 28.
        val cases = listOf("18.49" to "偏瘦", "18.5" to "正常", "23.99" to "正常", "23.996" to "偏重",
            "24" to "偏重", "27.99" to "偏重", "28" to "肥胖")
        for ((weight, category) in cases) {
            type(bmi, R.id.BmiWidthEdit, weight)
            click(bmi, R.id.BmiBot)
            assertEquals(weight, category, text(bmi, R.id.BmiTxt1))
        }
        // A weight that is not a number ends in 计算失败.
        type(bmi, R.id.BmiWidthEdit, "七十")
        click(bmi, R.id.BmiBot)
        waitTip("计算失败")
    }

    @Test
    fun compressWritesASmallerJpegOncePerPicture() {
        // A fixed seed makes the noise repeat from run to run; or Color.BLACK sets the alpha to
        // 0xff, so every pixel is opaque.
        val random = java.util.Random(7)
        val source = picture(tmp.root, 1400, 400) { _, _ -> random.nextInt() or Color.BLACK }
        val compress = openTool("图片压缩", ImageCompress::class.java)
        pick(compress, R.id.ImgComFileSel, source)
        assertEquals(source.path, text(compress, R.id.ImgComFileSelTxt))
        click(compress, R.id.ImgComTo)
        waitFor("compressed") { compress.v<View>(R.id.ImgComTools).visibility == View.VISIBLE }
        val out = File(text(compress, R.id.ImgComTxt))
        try {
            // The output is a JPEG (FF D8) in the tool's public folder, smaller than the source,
            // and ImgComTxt1 shows the bytes saved with a leading minus.
            assertEquals(File("/storage/emulated/0/途星/图片压缩"), out.parentFile)
            assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })
            assertTrue(out.length() < source.length())
            assertEquals("-" + FileSizeUtils.formatFileSize(source.length() - out.length()), text(compress, R.id.ImgComTxt1))

            // Compressing the same picture again is refused with a tip.
            click(compress, R.id.ImgComTo)
            waitTip("该图片已压缩")
            // The path shown is what copy puts on the clipboard and what the Share screen
            // receives.
            click(compress, R.id.ImgComCopy)
            val clip = compress.getSystemService(ClipboardManager::class.java).primaryClip!!
            assertEquals(out.path, clip.getItemAt(0).text.toString())
            click(compress, R.id.ImgComSend)
            val share = TestSupport.next(compress, Share::class.java)
            assertEquals(out.path, share.intent.getStringExtra("path"))
            assertEquals("途星 · 图片压缩", text(share, R.id.ShareTxt))
        } finally {
            out.delete()
        }
    }
}
