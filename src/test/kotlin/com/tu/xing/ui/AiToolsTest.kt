/*
 * Robolectric tests that drive the app's AI screens (chat bot, couplet, AI drawing, face cartoon
 * and age, gender swap and colorize) by typing and clicking, then check what each screen shows,
 * stores, copies, saves to the gallery and hands to the Share screen. The helpers split the common
 * work. picture writes temp images and records them in made, and clean deletes them after each
 * test. save, shared and shown check the saved file, the share screen and a result pixel. fake
 * puts a TLS MockWebServer behind the app's proxy port so its next requests get scripted answers.
 * list opens the chat list screen and delivers its result back to the bot screen.
 */
package com.tu.xing.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.drake.brv.BindingAdapter
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.tencent.mmkv.MMKV
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.TestSupport
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.pick
import com.tu.xing.TestSupport.saved
import com.tu.xing.TestSupport.start
import com.tu.xing.TestSupport.texts
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.type
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import com.tu.xing.bean.ChatAiItemBean
import com.tu.xing.sql.ChatAiId
import com.tu.xing.sql.ChatLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AiToolsTest {
    /**
     * Every temp directory and saved gallery file the tests create; clean deletes each one
     * recursively after the test, whether it passed or failed.
     */
    private val made = mutableListOf<File>()

    @Before
    fun setUp() = TestSupport.setUp()

    @After
    fun clean() = made.forEach { it.deleteRecursively() }

    /**
     * Runs every task already due on the main looper, so posted UI work such as RecyclerView
     * layout has happened before views are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A 40×30 PNG, left half red, right half grey, padded with zeros to [size] bytes. */
    private fun picture(size: Int = 0): File {
        // The directory goes into made before the picture is written, so clean removes it along
        // with the picture.
        val dir = Files.createTempDirectory("pic").toFile().also { made.add(it) }
        val file = TestSupport.picture(dir, 40, 30) { x, _ -> if (x < 20) Color.RED else Color.GRAY }
        // Pads only when size is positive: the file grows by size minus its current length in zero
        // bytes, so picture(5 * 1024 * 1024) yields a file of exactly 5 MiB whose PNG part still
        // decodes.
        if (size > 0) file.appendBytes(ByteArray(size - file.length().toInt()))
        return file
    }

    /** Clicks [button], waits for the new file in 途星/[tool]/ and decodes it. */
    private fun save(a: Activity, button: Int, tool: String): Bitmap {
        // Snapshot of the tool's folder before the click; the set difference afterwards is exactly
        // what this save added, and single() fails if nothing or more than one file appeared.
        val before = saved(tool)
        click(a, button)
        // Waiting on the folder as well as the tip matters because the file is written off the
        // main thread and can land after the click returns.
        waitFor("a file in $tool") { (saved(tool) - before).isNotEmpty() }
        waitTip("图片已保存至相册")
        // The new gallery file joins made so clean deletes it.
        return BitmapFactory.decodeFile((saved(tool) - before).single().also { made.add(it) }.path)
    }

    private fun shared(a: Activity, button: Int, name: String) {
        click(a, button)
        // The share screen starts asynchronously; peek leaves the intent in place so
        // TestSupport.next can still take it.
        waitFor("Share") { shadowOf(a).peekNextStartedActivity() != null }
        val share = TestSupport.next(a, Share::class.java)
        assertEquals("途星 · $name", text(share, R.id.ShareTxt))
        // The path extra must name a file that exists and holds at least one byte, i.e. the image
        // actually handed over for sharing.
        assertTrue(File(share.intent.getStringExtra("path")!!).length() > 0)
    }

    private fun shown(a: Activity, id: Int): Int {
        // Waits until the result view holds a BitmapDrawable, meaning the processed image has been
        // set, not merely any drawable.
        waitFor("result") { a.findViewById<ImageView>(id).drawable is BitmapDrawable }
        // Pixel (30, 5) lies in the right half (x ≥ 20) of the 40×30 test picture, which started
        // grey; masking drops alpha so tests compare plain 0xRRGGBB values such as 0xaaaaaa.
        return (a.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.getPixel(30, 5) and 0xffffff
    }

    /** Where [a] went last: the screen and the message it carried. */
    private fun went(a: Activity) = shadowOf(a).nextStartedActivity.let { "${it.component!!.shortClassName} ${it.getStringExtra("tip")}" }

    /** Spends all 100 points of [user] on ten drawings. */
    private fun drain(user: String) = repeat(10) { TestSupport.get("${Api.ImgBdAi}txtImg&user=$user&pass=pw&text=a&style=b&resolution=64*64") }

    /** A server that the app's requests reach through its proxy setting: it opens the tunnel, then gives [answers] over TLS with the backend's key. */
    private fun fake(vararg answers: MockResponse) = MockWebServer().apply {
        // The second argument makes the server accept a plain proxy CONNECT first and only then
        // switch to TLS using the backend's socket factory.
        useHttps(Backend.tls().socketFactory, true)
        // This first queued response answers the CONNECT and then upgrades the socket; the given
        // answers follow in order, one per later request.
        enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        answers.forEach { enqueue(it) }
        // Reading port starts the server; pointing https.proxyPort at it sends the app's HTTPS
        // requests through this server.
        System.setProperty("https.proxyPort", "$port")
    }

    /**
     * Only attached child views are read, so this lists the rows currently laid out, each marked 右
     * when the user's bubble is visible and 左 otherwise.
     */
    private fun chats(bot: Activity) = bot.findViewById<RecyclerView>(R.id.ChatAiRey).also { idle() }.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            if (it.findViewById<View>(R.id.ChatAiLogRight).visibility == View.VISIBLE) "右 " + it.findViewById<TextView>(R.id.ChatAiLogRightTxt).text
            else "左 " + it.findViewById<TextView>(R.id.ChatAiLogLeftTxt).text
        }
    }

    /** Opens the chat list from [bot], runs [act] on its rows, then hands its result back to [bot]. */
    private fun list(bot: Activity, act: (ChatAiIdActivity, () -> List<View>) -> Unit) {
        // ChatAiTopMore asks for the list screen through an intent that Robolectric records but
        // does not launch, so the test starts it by hand with that same intent.
        click(bot, R.id.ChatAiTopMore)
        val asked = shadowOf(bot).nextStartedActivity
        val list = start(ChatAiIdActivity::class.java, asked).get()
        val rv = list.findViewById<RecyclerView>(R.id.ChatIdRey)
        // The rows lambda idles and reads the children again on each call, because clicks inside
        // act add, remove or reorder rows.
        act(list) { idle(); (0 until rv.childCount).map { rv.getChildAt(it) } }
        idle()
        // A result reaches the bot screen only when the list screen finished, which mirrors
        // onActivityResult; if act left the list open, nothing is passed back.
        if (list.isFinishing) shadowOf(bot).receiveResult(asked, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }
    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.itChatIdName).text.toString() }

    @Test
    fun chatBotStreamsAnswerKeepsItAndSwitchesChats() {
        // Logging in before the bot starts means the screen sets up a chat, and first records the
        // chatID it stored in MMKV.
        TestSupport.login()
        val bot = start(ChatAiBot::class.java).get()
        val first = MMKV.defaultMMKV().decodeString("chatID")!!
        // Before anything is sent, the only text in the send area is the send button's label.
        assertEquals(listOf("发送"), texts(bot.findViewById(R.id.ChatAiBot)))
        val grown = mutableListOf<Int>()
        val adapter = bot.findViewById<RecyclerView>(R.id.ChatAiRey).adapter as BindingAdapter
        // Each in-place change of a row records that row's current answer length, so a streamed
        // answer shows up as a series of growing lengths.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(at: Int, n: Int) { grown.add(adapter.getModel<ChatAiItemBean>(at).content.length) }
        })
        type(bot, R.id.ChatAiEdit, "天地山水")
        click(bot, R.id.ChatAiBot)
        assertEquals(listOf("右 天地山水"), chats(bot).take(1))
        waitFor("the answer") { bot.findViewById<View>(R.id.ChatAiBot).visibility == View.VISIBLE }
        // At least two updates that never shrink: the answer arrived in several chunks and each
        // one extended the text.
        assertTrue("$grown", grown.size >= 2 && grown == grown.sorted())
        val answer = chats(bot)[1]
        // The expected answer begins with the question and includes it read backwards, so 天地山水
        // must appear as 水山地天.
        assertTrue(answer, answer.startsWith("左 天地山水\n") && "倒过来读是：水山地天" in answer)
        // Both turns are stored under the first chat id in order, user then assistant, and the
        // stored answer is as long as the last streamed update.
        val kept = LitePal.where("chatId = ?", first).find(ChatLog::class.java)
        assertEquals(listOf("user", "assistant"), kept.map { it.role })
        assertEquals(grown.last(), kept[1].content.length)
        // A fresh bot screen must rebuild the same conversation from storage.
        val again = start(ChatAiBot::class.java).get()
        assertEquals(chats(bot), chats(again))

        // The first chat id is compared with Date().toString(), so this waits until the clock
        // string has moved on, keeping the next chat's id different from it.
        waitFor("a new second for the new chat's id") { Date().toString() != first }
        // The list starts with only the default chat; the new-chat dialog names a second chat 旅行
        // and confirms it.
        list(again) { list, rows ->
            assertEquals(listOf("new chat"), names(rows()))
            click(list, R.id.CHatIdNew)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.dialog_view_edit)!!.setText("旅行")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // After the list closes, the bot shows the new chat's title and no messages.
        assertEquals("旅行" to listOf<String>(), text(again, R.id.ChatAiTopText) to chats(again))
        list(again) { _, rows ->
            assertEquals(listOf("旅行", "new chat"), names(rows()))
            // The more action on the chat that is open (旅行) is refused with a tip; clicking the
            // other row switches back to it.
            rows()[0].findViewById<View>(R.id.itChatMoreLay).performClick()
            waitTip("正在对话中，无法进行操作")
            rows()[1].findViewById<View>(R.id.itChatIdLay).performClick()
        }
        // Switching back restores the original title and the messages the first bot screen still
        // shows.
        assertEquals("new chat" to chats(bot), text(again, R.id.ChatAiTopText) to chats(again))
        list(again) { _, rows ->
            rows()[0].findViewById<View>(R.id.itChatMoreLay).performClick()
            assertEquals(listOf("new chat"), names(rows()))
        }
        // Only the first chat's id is left in the ChatAiId table.
        assertEquals(listOf(first), LitePal.order("id").find(ChatAiId::class.java).map { it.chatId })
    }

    @Test
    fun coupletShownCopiedAndShared() {
        TestSupport.login()
        val couplet = start(Couplet::class.java).get()
        // The reply shows both lines with their 上联 and 下联 labels on separate lines.
        type(couplet, R.id.CouEdit, "天地山水春秋风")
        click(couplet, R.id.CouTo)
        waitFor("the couplet") { text(couplet, R.id.CouTxt).isNotEmpty() }
        val shown = text(couplet, R.id.CouTxt)
        assertEquals("上联：天地山水春秋风\n下联：地天水山秋春雨", shown)
        click(couplet, R.id.CouCopy)
        // Copy puts exactly the shown text on the clipboard.
        assertEquals(shown, couplet.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(couplet, R.id.CouSend)
        // Send starts a wrapper intent whose EXTRA_INTENT carries the same text.
        val sent = shadowOf(couplet).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(shown, sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aiDrawingPolledShownSavedAndShared() {
        TestSupport.login()
        val ai = start(ImageBdAi::class.java).get()
        // Style and size are picked by their chip labels through chip.
        chip(ai.findViewById(R.id.ImgBdAiStyle), "古风")
        chip(ai.findViewById(R.id.ImgBdAiRes), "1024*1536")
        type(ai, R.id.ImgBdAiEdit, "江边的小船")
        click(ai, R.id.ImgBdAiBot)
        // Submitting starts the result screen, which then asks the backend for the task's state.
        waitFor("the result screen") { shadowOf(ai).peekNextStartedActivity() != null }
        val img = TestSupport.next(ai, ImageBdAiImg::class.java)
        // While the drawing is not ready, the log line reads 正在生成中….
        waitFor("still drawing") { text(img, R.id.ImgBdAiLogTxt) == "正在生成中…" }
        waitFor("the picture") { img.findViewById<ImageView>(R.id.ImgBdAiSrc).drawable != null }
        // The log area is hidden once the picture is set.
        assertEquals(View.GONE, img.findViewById<View>(R.id.ImgBdAiLog).visibility)
        assertEquals("江边的小船 古风 · 1024*1536", text(img, R.id.ImgBdAiTitle) + " " + text(img, R.id.ImgBdAiStyle))
        // The saved image keeps the requested 1024×1536 size.
        val out = save(img, R.id.ImgBdAiDown, "AI绘画")
        assertEquals(listOf(1024, 1536), listOf(out.width, out.height))
        shared(img, R.id.ImgBdAiSend, "AI绘画")

        // leaving while a poll is under way ends the polling
        val done = """{"code":"200","msg":"生成成功","image":"https://www.backend.example/files/ai/0.png"}"""
        // The one answer is held back 1 s, so a poll is still waiting for it when the screen is
        // torn down.
        fake(MockResponse().setBody(done).setHeadersDelay(1, TimeUnit.SECONDS)).use { server ->
            val left = start(ImageBdAiImg::class.java, Intent().putExtra("taskId", "t"))
            // Half a second of looper time lets the screen send its first poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The two requests taken are the proxy CONNECT and that first poll; each take waits up
            // to 10 s.
            server.takeRequest(10, TimeUnit.SECONDS)
            server.takeRequest(10, TimeUnit.SECONDS)
            // The screen is destroyed while the poll's answer is pending.
            left.pause().stop().destroy()
            // About 6 s of looper time with real sleeps in between gives any rescheduled poll time
            // to fire; the count still being 2 shows none was sent.
            repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            assertEquals(2, server.requestCount)
        }
    }

    /**
     * first throws NoSuchElementException when no chip in the group has that label.
     */
    private fun chip(group: ChipGroup, text: String) =
        (0 until group.childCount).map { group.getChildAt(it) as TextView }.first { it.text == text }.performClick()

    @Test
    fun faceCartoonAndAgeShownSavedAndShared() {
        TestSupport.login()
        // Each tool is paired with the expected colour of the right (grey) half after processing;
        // the age tool also has its slider set to 90 before converting.
        for ((tool, right) in listOf("人像动漫化" to 0xaaaaaa, "人脸年龄变化" to 0x72685a)) {
            val tx = start(ImageToTx::class.java, Intent().putExtra("type", tool)).get()
            pick(tx, R.id.ImgTxFileSel, picture())
            if (tool == "人脸年龄变化") tx.findViewById<Slider>(R.id.ImgTxSlider).value = 90f
            click(tx, R.id.ImgTxTo)
            assertEquals(right, shown(tx, R.id.ImgTxSrc))
            // The saved result keeps the 40 px width of the input picture.
            assertEquals(40, save(tx, R.id.ImgTxDown, tool).width)
            shared(tx, R.id.ImgTxSend, tool)
        }
    }

    @Test
    fun genderSwapShownSavedAndShared() {
        TestSupport.login()
        val swap = start(ImageTxSwap::class.java).get()
        pick(swap, R.id.ImgTxSwFileSel, picture())
        // radio_button_2 picks one of the screen's options before the conversion is sent.
        click(swap, R.id.radio_button_2)
        click(swap, R.id.ImgTxSwTo)
        // The right-half pixel of the result must be 0x74869b.
        assertEquals(0x74869b, shown(swap, R.id.ImgTxSwSrc))
        assertEquals(40, save(swap, R.id.ImgTxSwDown, "人脸性别转换").width)
        shared(swap, R.id.ImgTxSwSend, "人脸性别转换")
    }

    @Test
    fun colorizeShownSavedAndShared() {
        TestSupport.login()
        val co = start(ImageBdColorize::class.java).get()
        pick(co, R.id.ImgBdCoFileSel, picture())
        click(co, R.id.ImgBdCoTo)
        // The right-half pixel of the colourised result must be 0x888654.
        assertEquals(0x888654, shown(co, R.id.ImgBdCoSrc))
        assertEquals(40, save(co, R.id.ImgBdCoDown, "黑白图片上色").width)
        shared(co, R.id.ImgBdCoSend, "黑白图片上色")
    }

    @Test
    fun chatRefusesEmptyStrangerAndNoPointsAndReopensAfterFailure() {
        // No login here: an empty question only gives a tip, and a real one sends the user to
        // Login with 请先登录.
        val bot = start(ChatAiBot::class.java).get()
        click(bot, R.id.ChatAiBot)
        waitTip("请输入问题")
        type(bot, R.id.ChatAiEdit, "你好")
        click(bot, R.id.ChatAiBot)
        assertEquals(".Login 请先登录", went(bot))
        // login returns the user name, and drain spends all that user's points on drawings.
        drain(TestSupport.login())
        type(bot, R.id.ChatAiEdit, "你好")
        click(bot, R.id.ChatAiBot)
        // The refusal appears as the bot's reply, with the send button shown again.
        waitFor("the refusal") { chats(bot).size == 2 && bot.findViewById<View>(R.id.ChatAiBot).isShown }
        assertEquals("左 途星不足：chatBot 对话需要 1 途星，当前剩余 0", chats(bot)[1])
        // Only the question was stored for this chat; the refusal was not saved as an assistant
        // turn.
        assertEquals(listOf("user"), LitePal.where("chatId = ?", MMKV.defaultMMKV().decodeString("chatID")!!).find(ChatLog::class.java).map { it.role })
        // With TestSupport.deadProxy in effect the send fails; the screen shows the new question
        // but adds no reply row, making 3 rows in all.
        TestSupport.deadProxy()
        type(bot, R.id.ChatAiEdit, "再问")
        click(bot, R.id.ChatAiBot)
        waitFor("send again") { bot.findViewById<View>(R.id.ChatAiBot).isShown }
        assertEquals(3, chats(bot).size)
        // a question longer than the context limit is still sent; the answer breaks off mid-stream
        val long = "问".repeat(2300)
        // One chunk with done false, then 8192 spaces over which the server drops the connection,
        // so the stream breaks after the first chunk.
        fake(MockResponse().setBody("""{"code":"200","text":"半","done":false}""" + "\n" + " ".repeat(8192))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)).use { server ->
            type(bot, R.id.ChatAiEdit, long)
            click(bot, R.id.ChatAiBot)
            waitFor("send again after the drop") { bot.findViewById<View>(R.id.ChatAiBot).isShown }
            // The first recorded request is the CONNECT; the second carries the form body, which
            // must contain all 2300 characters of the question once URL-decoded.
            server.takeRequest()
            assertTrue(long in URLDecoder.decode(server.takeRequest().body.readUtf8(), "UTF-8"))
        }
    }

    @Test
    fun coupletEmptyOtherCodeFailedRequestAndCode100() {
        TestSupport.login()
        val couplet = start(Couplet::class.java).get()
        click(couplet, R.id.CouTo)
        // An empty field only sets the input error, without a request.
        assertEquals("请输入内容", couplet.findViewById<TextInputLayout>(R.id.CouLay).error)
        // Text made only of punctuation is refused with a tip.
        type(couplet, R.id.CouEdit, "，。")
        click(couplet, R.id.CouTo)
        waitTip("请输入对联的内容")
        // With TestSupport.deadProxy in effect the request fails and the tip says so.
        TestSupport.deadProxy()
        click(couplet, R.id.CouTo)
        waitTip("请求失败")
        // A code 100 answer shows its msg as the tip.
        fake(MockResponse().setBody("""{"code":"100","msg":"账号已失效"}""")).use {
            click(couplet, R.id.CouTo)
            waitTip("账号已失效")
        }
        // went is read right after the click, so the next try goes straight to Login without a
        // request: the code 100 answer left the user signed out.
        click(couplet, R.id.CouTo)
        assertEquals(".Login 请先登录", went(couplet))
    }

    @Test
    fun aiDrawingNeedsStyleSizeTextAndValidLogin() {
        TestSupport.login()
        // A wrong stored password gets past every local check and is only caught by the server's
        // answer.
        MMKV.defaultMMKV().encode("pass", "wrong")
        val ai = start(ImageBdAi::class.java).get()
        // Checks run in order: style first, then size, then text, each stopping the submit.
        click(ai, R.id.ImgBdAiBot)
        waitTip("请选择风格类型")
        chip(ai.findViewById(R.id.ImgBdAiStyle), "油画")
        click(ai, R.id.ImgBdAiBot)
        waitTip("请选择图片尺寸大小")
        chip(ai.findViewById(R.id.ImgBdAiRes), "1024*1024")
        click(ai, R.id.ImgBdAiBot)
        assertEquals("请输入创作内容", ai.findViewById<TextInputLayout>(R.id.ImgBdAiLay).error)
        type(ai, R.id.ImgBdAiEdit, "雪山")
        click(ai, R.id.ImgBdAiBot)
        // Login starts only after the server answers, so this waits for it.
        waitFor("Login") { shadowOf(ai).peekNextStartedActivity() != null }
        assertEquals(".Login 账号或密码错误，请重新登录", went(ai))
    }

    @Test
    fun faceToolsCheckFileSizeLimitsAndPoints() {
        // Nothing is logged in yet: file checks come before any login check.
        val tx = start(ImageToTx::class.java, Intent().putExtra("type", "人像动漫化")).get()
        click(tx, R.id.ImgTxTo)
        waitTip("请选择文件")
        // A 5 MiB file is rejected by the face tool and its selection cleared, while the colorize
        // tool accepts the same file and shows its path.
        val big = picture(5 * 1024 * 1024)
        pick(tx, R.id.ImgTxFileSel, big)
        waitTip("图片文件过大")
        assertEquals("未选择文件", text(tx, R.id.ImgTxFileSelTxt))
        val co = start(ImageBdColorize::class.java).get()
        pick(co, R.id.ImgBdCoFileSel, big)
        assertEquals(big.path, text(co, R.id.ImgBdCoFileSelTxt))

        // After the user's points are spent, the face tool sends the user to UserLog with the cost
        // and balance.
        drain(TestSupport.login())
        pick(tx, R.id.ImgTxFileSel, picture())
        click(tx, R.id.ImgTxTo)
        waitFor("user center") { shadowOf(tx).peekNextStartedActivity() != null }
        assertEquals(".UserLog 途星不足：人像动漫化需要 5 途星，当前剩余 0", went(tx))
    }
}
