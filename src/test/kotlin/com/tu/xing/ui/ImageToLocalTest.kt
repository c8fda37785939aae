/*
 * Tests for the local image tools (sketch, pixelate, LowPoly, black and white) and the conversion
 * functions they use. The first test opens each tool through openTool, converts a red and blue
 * picture, and requires the shown bitmap to equal, pixel for pixel, the result of calling the same
 * function directly; it then checks the saved PNG and the Share screen. The second test fixes the
 * arithmetic of block averaging, grey weighting and the sketch filter on tiny bitmaps whose exact
 * outputs can be worked by hand.
 */
package com.tu.xing.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.android.material.slider.Slider
import com.tu.xing.R
import com.tu.xing.TestSupport
import com.tu.xing.TestSupport.bitmap
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.openTool
import com.tu.xing.TestSupport.pick
import com.tu.xing.TestSupport.picture
import com.tu.xing.TestSupport.saved
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import com.tu.xing.util.image.Utils
import com.tu.xing.util.sumiao.SecondSketchFilter
import com.zebrostudio.rxlowpoly.Quality
import com.zebrostudio.rxlowpoly.RxLowpoly
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageToLocalTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.setUp()

    /**
     * Reads the whole bitmap row by row, so pixel (x, y) sits at index y * width + x.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    @Test
    fun eachLocalToolConvertsThePickedPictureSavesAndShares() {
        // A 64×48 picture, red where x < 32 and blue on the rest.
        val source = picture(tmp.root, 64, 48) { x, _ -> if (x < 32) Color.RED else Color.BLUE }
        val decoded = BitmapFactory.decodeFile(source.path)
        // Each entry sets the tool up and computes the bitmap it must produce: the pixelate tool
        // gets slider 20 and uses block size 20, and the LowPoly tool's radio_button_1 is paired
        // with Quality.VERY_LOW. Entries run in insertion order, so the sketch tool comes first.
        val expected = mapOf<String, (ImageToLocal) -> Bitmap>(
            "图像转素描" to { SecondSketchFilter().getSimpleSketch(decoded) },
            "图像像素化" to { it.findViewById<Slider>(R.id.ImgLocSlider).value = 20f; Utils.getBlockBitmap(decoded, 20) },
            "图像转LowPoly" to { click(it, R.id.radio_button_1)
                RxLowpoly.with(it).input(decoded).quality(Quality.VERY_LOW).generate() },
            "图像转黑白" to { Utils.convertGreyImg(decoded) })
        for ((type, convert) in expected) {
            val tool = openTool(type, ImageToLocal::class.java)
            // Only for the first tool: converting with nothing picked, saving before any
            // conversion, and a picked file that is not an image each end with their tip.
            if (type == "图像转素描") {
                click(tool, R.id.ImgLocTo)
                waitTip("请选择文件")
                click(tool, R.id.ImgLocDown)
                waitTip("请先转换图像")
                pick(tool, R.id.ImgLocFileSel, tmp.newFile("note.png").apply { writeText("not a picture") })
                click(tool, R.id.ImgLocTo)
                waitTip("转换失败")
            }
            pick(tool, R.id.ImgLocFileSel, source)
            // convert runs after the pick and before the click, so the settings it changes are in
            // force for the tool's own conversion.
            val want = convert(tool)
            click(tool, R.id.ImgLocTo)
            val shown = tool.findViewById<ImageView>(R.id.ImgLocSrc)
            waitFor("$type result") { shown.drawable != null && tool.findViewById<View>(R.id.ImgLocTools).visibility == View.VISIBLE }
            // sameAs requires equal size, config and every pixel.
            assertTrue(type, (shown.drawable as BitmapDrawable).bitmap.sameAs(want))

            val before = saved(type)
            click(tool, R.id.ImgLocDown)
            // The folder difference must be exactly one new file, named image - ….png and 64 px
            // wide like the source; finally deletes it even if a check fails.
            val file = (saved(type) - before).single()
            try {
                assertTrue(file.name, file.name.startsWith("image - ") && file.name.endsWith(".png"))
                assertEquals(64, BitmapFactory.decodeFile(file.path).width)
            } finally {
                file.delete()
            }
            click(tool, R.id.ImgLocSend)
            val share = TestSupport.next(tool, Share::class.java)
            assertEquals("途星 · $type", text(share, R.id.ShareTxt))
        }
    }

    @Test
    fun conversionsComputeBlocksLuminanceAndSketch() {
        // 5×5 of distinct colours in blocks of 2: full 2×2 blocks, then 1-wide blocks at the edges.
        val source = bitmap(5, 5) { x, y -> Color.rgb(x * 50, y * 50, 100) }
        // Each pixel is (x*50, y*50, 100). The block over x, y in 0..1 averages 0 and 50 to 25,
        // giving index 0 and its block mates 1, 5 and 6. Column 4 is a 1-wide edge block keeping
        // red 200, so index 4 (y 0) and index 9 (y 1) share green 25. Index 24 at (4, 4) is alone
        // and stays (200, 200, 100).
        val blocks = pixels(Utils.getBlockBitmap(source, 2))
        assertEquals(Color.rgb(25, 25, 100), blocks[0])
        assertTrue(listOf(0, 1, 5, 6).all { blocks[it] == blocks[0] })
        assertEquals(Color.rgb(200, 25, 100), blocks[4])
        assertEquals(blocks[4], blocks[9])
        assertEquals(Color.rgb(200, 200, 100), blocks[24])

        // Pure red, green and blue become 76, 150 and 29, i.e. 255 times 0.299, 0.587 and 0.114
        // rounded.
        val grey = pixels(Utils.convertGreyImg(bitmap(3, 1) { x, _ -> listOf(Color.RED, Color.GREEN, Color.BLUE)[x] }))
        assertEquals(listOf(76, 150, 29).map { Color.rgb(it, it, it) }, grey.toList())

        // A flat colour has no edges, so the sketch is all white; a single black column stays
        // black at row 5, column 10 (index 5 * 20 + 10), while column 2 away from it is white.
        assertTrue(pixels(SecondSketchFilter().getSimpleSketch(bitmap(20, 20) { _, _ -> Color.rgb(120, 60, 200) })).all { it == Color.WHITE })
        val line = pixels(SecondSketchFilter().getSimpleSketch(bitmap(20, 20) { x, _ -> if (x == 10) Color.BLACK else Color.WHITE }))
        assertEquals(Color.BLACK, line[5 * 20 + 10])
        assertEquals(Color.WHITE, line[5 * 20 + 2])
    }
}
