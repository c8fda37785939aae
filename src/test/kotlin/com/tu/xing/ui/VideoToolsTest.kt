/*
 * Tests the short-video link tools and the local video-to-audio tools. parse starts a screen,
 * types share text and clicks; the expected backend file URLs are rebuilt with md5 of the link,
 * and the files are fetched with bytes to compare with what the app saved. Saved-folder snapshots
 * taken before an action, diffed after it and deleted in finally keep tests from seeing each
 * other's files. The video-to-audio tests make a real clip with ffmpeg and inspect the output with
 * ffprobe, so both must be on the PATH.
 */
package com.tu.xing.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.tencent.mmkv.MMKV
import com.tu.xing.Login
import com.tu.xing.R
import com.tu.xing.TestSupport
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.pick
import com.tu.xing.TestSupport.saved
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.texts
import com.tu.xing.TestSupport.type
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class VideoToolsTest {
    @Before
    fun setUp() = TestSupport.setUp()

    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://v.douyin.com/iRNBho6u/"
    /**
     * Prefix of every file URL the backend returns in these tests.
     */
    private val host = "https://www.backend.example/files/"

    /**
     * Lowercase hex MD5; %032x restores leading zeros that BigInteger would drop, so the name
     * always has 32 characters.
     */
    private fun md5(s: String) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
    /**
     * Fetches a file straight from the backend so its bytes can be compared with the app's copy.
     */
    private fun bytes(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()
    /**
     * Public folder where the tool named tool saves its output.
     */
    private fun dir(tool: String) = File("/storage/emulated/0/途星/$tool")
    private fun shared(a: Activity) =
        shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    /**
     * A new screen for each call, so no state carries over from an earlier parse.
     */
    private fun <T : Activity> parse(cls: Class<T>, edit: Int, bot: Int, text: String): T =
        TestSupport.start(cls, Intent(app, cls)).get().also {
            type(it, edit, text)
            click(it, bot)
        }

    @Test
    fun shortToVideoShowsOpensSharesAndDownloadsTheVideo() {
        // A password full of query-string characters; the parse can succeed only if the request
        // carries it intact.
        TestSupport.login("p&w+1 %")
        // The link is buried in surrounding share text; only the link part decides the result.
        val a = parse(ShortToVideo::class.java, R.id.ShoVidEdit, R.id.ShoVidBot, "7.94 复制打开抖音，看看作品 $link 02/17")
        waitFor("video url") { a.findViewById<View>(R.id.ShoVidTools).isShown }
        val url = host + "video/${md5(link)}.mp4"
        assertEquals(url, text(a, R.id.ShoVidTxt))
        click(a, R.id.ShoVidCard)
        assertEquals(url, TestSupport.opened(a))
        click(a, R.id.ShoVidSend)
        assertEquals(url, shared(a).getStringExtra(Intent.EXTRA_TEXT))

        // The download shows a progress dialog and closes it on success, adding one file whose
        // bytes equal the server's.
        val before = saved("短视频解析")
        click(a, R.id.ShoVidDown)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("正在下载" in texts(dialog.window!!.decorView))
        waitTip("文件保存成功")
        assertFalse(dialog.isShowing)
        val added = saved("短视频解析") - before
        try {
            assertEquals(1, added.size)
            assertArrayEquals(bytes(url), added.first().readBytes())
        } finally {
            added.forEach { it.delete() }
        }
    }

    @Test
    fun shortToImageShowsTheGridSavesAndSharesOneAndSavesAll() {
        TestSupport.login()
        // An image set of three gives URLs ending -1.png to -3.png; the grid must show the first
        // two pictures before the checks start.
        val a = parse(ShortToImage::class.java, R.id.ShoImgEdit, R.id.ShoImgBot, "图集 $link 打开看看")
        val grid = a.findViewById<RecyclerView>(R.id.ShoImgRey)
        waitFor("picture grid") {
            grid.adapter?.itemCount == 3 && grid.childCount >= 2 &&
                    (0..1).all { grid.getChildAt(it).findViewById<ImageView>(R.id.itImgSrc).drawable != null }
        }
        val urls = (1..3).map { host + "image/${md5(link)}-$it.png" }
        val pictures = urls.map { bytes(it) }
        val before = saved("短视频图集解析")
        try {
            // Clicking a picture opens a dialog; its download button saves one .jpg with the
            // server's bytes.
            grid.getChildAt(0).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.diaShoImgDown).performClick()
            waitTip("图片已保存至相册")
            val one = saved("短视频图集解析") - before
            assertEquals(listOf(true), one.map { it.name.startsWith("image - ") && it.name.endsWith(".jpg") })
            assertArrayEquals(pictures[0], one.first().readBytes())

            // The second picture's share button starts Share with the tool name and a temp file,
            // deleted right away.
            grid.getChildAt(1).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.diaShoImgSend).performClick()
            waitFor("share screen") { shadowOf(a).peekNextStartedActivity() != null }
            val share = shadowOf(a).nextStartedActivity
            assertEquals(Share::class.java.name, share.component!!.className)
            assertEquals("短视频图集解析", share.getStringExtra("name"))
            assertTrue(File(share.getStringExtra("path")!!).delete())

            // Saving all writes a new folder holding image - 1.jpg to image - 3.jpg; files saved
            // before and the single picture are left out of the search.
            click(a, R.id.ShoImgDown)
            val folder = { (saved("短视频图集解析") - before - one).singleOrNull { it.isDirectory } }
            waitFor("all pictures") {
                folder()?.let { f -> (1..3).map { File(f, "image - $it.jpg").takeIf(File::exists)?.readBytes()?.toList() } } ==
                        pictures.map { it.toList() }
            }
        } finally {
            (saved("短视频图集解析") - before).forEach { it.deleteRecursively() }
        }
    }

    @Test
    fun signCoversTheFirstLinkEvenWhenItsBase64Wraps() {
        TestSupport.login()
        // The text holds a long link first and the short one after it; the result is named after
        // the first, long link.
        val long = "https://www.douyin.com/video/7212345678901234567?previous_page=app_code_link&share=1"
        val a = parse(ShortToVideo::class.java, R.id.ShoVidEdit, R.id.ShoVidBot, "看看 $long 或 $link")
        waitFor("video url") { a.findViewById<View>(R.id.ShoVidTools).isShown }
        assertEquals(host + "video/${md5(long)}.mp4", text(a, R.id.ShoVidTxt))
    }

    /**
     * Asserts the next screen is Login and returns the tip it was given.
     */
    private fun loginTip(a: Activity): String? = shadowOf(a).nextStartedActivity.let {
        assertEquals(Login::class.java.name, it.component!!.className)
        it.getStringExtra("tip")
    }

    @Test
    fun refusedTextsAndAccountsGetTheirAnswer() {
        // Empty text sets the field error; a link without a login leads to Login with 请先登录.
        val a = parse(ShortToVideo::class.java, R.id.ShoVidEdit, R.id.ShoVidBot, "")
        assertEquals("请输入分享链接", a.findViewById<TextInputLayout>(R.id.ShoVidLay).error)
        type(a, R.id.ShoVidEdit, link)
        click(a, R.id.ShoVidBot)
        assertEquals("请先登录", loginTip(a))

        TestSupport.login()
        // Text without any link only gives a tip.
        type(a, R.id.ShoVidEdit, "没有链接的分享文字")
        click(a, R.id.ShoVidBot)
        waitTip("请输入正确的分享链接")
        // A wrong stored password sends the user to Login with its own tip, and the result tools
        // stay hidden.
        MMKV.defaultMMKV().encode("pass", "wrong")
        type(a, R.id.ShoVidEdit, link)
        click(a, R.id.ShoVidBot)
        waitFor("login screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("账号或密码错误，请重新登录", loginTip(a))
        assertFalse(a.findViewById<View>(R.id.ShoVidTools).isShown)
    }

    @Test
    fun failedDownloadIsReportedAndSavesNothing() {
        TestSupport.login()
        val a = parse(ShortToVideo::class.java, R.id.ShoVidEdit, R.id.ShoVidBot, link)
        waitFor("video url") { a.findViewById<View>(R.id.ShoVidTools).isShown }
        // The shown URL is replaced by one the backend cannot serve, so the download fails and the
        // folder is left as it was.
        a.findViewById<TextView>(R.id.ShoVidTxt).text = host + "video/expired.mp4"
        val before = saved("短视频解析")
        click(a, R.id.ShoVidDown)
        waitTip("文件下载失败")
        assertEquals(before, saved("短视频解析"))
    }

    /**
     * ffmpeg makes a 1 s, 64×64 test pattern with a sine tone, encoded as mpeg4 video and aac
     * audio.
     */
    private fun video(folder: File, name: String) = File(folder, name).also {
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", it.path)
    }

    private fun run(vararg command: String): String {
        // stderr is merged into stdout, so a failing command's message becomes the assertion text.
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    private fun tool(type: String) =
        TestSupport.start(VideoToAudio::class.java, Intent(app, VideoToAudio::class.java).putExtra("type", type)).get()

    @Test
    fun videoToAudioExtractsOrRemovesTheSound() {
        val folder = Files.createTempDirectory("vta").toFile()
        // Outputs go to the shared public folders under the input's name, so nanoTime keeps each
        // run's names apart.
        val name = "clip${System.nanoTime()}"
        // Extraction must leave only an audio stream in mp3; removal only a video stream in the
        // mp4 format family.
        val cases = listOf(
            Triple("视频提取音频", File(dir("视频提取音频"), "$name.mp3"), "audio\nmp3"),
            Triple("视频去除音频", File(dir("视频去除音频"), "$name.mp4"), "video\nmov,mp4,m4a,3gp,3g2,mj2"))
        try {
            val input = video(folder, "$name.mp4")
            for ((type, out, streams) in cases) {
                val a = tool(type)
                pick(a, R.id.VidAudFileSel, input)
                assertEquals(input.path, text(a, R.id.VidAudFileSelTxt))
                click(a, R.id.VidAudTo)
                waitFor("saved path") { a.findViewById<View>(R.id.VidAudTools).isShown }
                assertEquals(out.path, text(a, R.id.VidAudTxt))
                // ffprobe prints each stream's codec type and then the format name, one per line.
                assertEquals(streams, run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=format_name",
                    "-of", "default=nw=1:nk=1", out.path).trim())
                click(a, R.id.VidAudCopy)
                assertEquals(out.path, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
                click(a, R.id.VidAuDSend)
                // The shared URI comes from the app's file provider and reads back the same bytes
                // as the output file.
                val uri = shared(a).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
                assertEquals("com.tu.xing.andoFileProvider", uri.authority)
                assertArrayEquals(out.readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())
            }
        } finally {
            // Deletes both possible outputs and the clip folder even when a check failed.
            cases.forEach { it.second.delete() }
            folder.deleteRecursively()
        }
    }

    @Test
    fun videoToAudioRefusesNoFileAndNonVideosAndTakesOneTaskAtATime() {
        val a = tool("视频提取音频")
        val folder = Files.createTempDirectory("vta").toFile()
        val name = "broken${System.nanoTime()}"
        try {
            // A .txt file is not taken (the label stays 未选择文件), so converting asks for a file.
            pick(a, R.id.VidAudFileSel, File(folder, "$name.txt").apply { writeText("not a video") })
            assertEquals("未选择文件", text(a, R.id.VidAudFileSelTxt))
            click(a, R.id.VidAudTo)
            waitTip("请选择文件")

            // An .mp4 holding text is accepted; a second click while it runs is refused, then the
            // task fails.
            pick(a, R.id.VidAudFileSel, File(folder, "$name.mp4").apply { writeText("not a video") })
            click(a, R.id.VidAudTo)
            click(a, R.id.VidAudTo)
            waitTip("任务正在进行中")
            waitTip("提取失败")
            // After the failure a new run can start; its progress bar shows and then hides, and
            // the result tools are never shown.
            click(a, R.id.VidAudTo)
            assertTrue(a.findViewById<View>(R.id.VidAuDPro).isShown)
            waitFor("second failure") { !a.findViewById<View>(R.id.VidAuDPro).isShown }
            assertFalse(a.findViewById<View>(R.id.VidAudTools).isShown)
        } finally {
            // Removes any partial output the failed runs may have left.
            File(dir("视频提取音频"), "$name.mp3").delete()
            folder.deleteRecursively()
        }
    }
}
