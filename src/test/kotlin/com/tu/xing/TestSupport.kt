package com.tu.xing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import backend.Backend
import com.google.android.material.chip.ChipGroup
import com.kongzue.dialogx.dialogs.PopTip
import com.kongzue.dialogx.interfaces.BaseDialog
import com.tencent.mmkv.MMKV
import com.tu.xing.util.image.Utils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

/** Helpers of the tests: the backend stand-in behind the JVM's proxy, the main looper, prompts. */
object TestSupport {
    private val tips = mutableSetOf<String>()
    private var staleTips = setOf<BaseDialog>()
    private var users = 0

    /** Starts the backend stand-in once, points the app's requests at it and installs a browser. */
    fun setUp() {
        val port = Backend.start(0)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
        System.setProperty("javax.net.ssl.trustStore", Backend.KEYS)
        System.setProperty("javax.net.ssl.trustStorePassword", Backend.KEYS_PASS)
        tips.clear()
        // Static state that outlives a test in Robolectric's sandbox: earlier tests' prompts, FileProvider's roots.
        staleTips = BaseDialog.getRunningDialogList().toSet()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // As on a device, external storage is /storage/emulated/0, where the app writes its files.
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("/storage/emulated/0")))
        val browser = ComponentName("browser.example", "Browser")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            listOf("https", "mqqapi").forEach { addDataScheme(it) }
        })
    }

    /** Points the app's requests at a closed port, until the next setUp. */
    fun deadProxy() = ServerSocket(0).use { System.setProperty("https.proxyPort", "${it.localPort}") }

    /** The address that [activity] opened last in the browser, through FileOpener's chooser. */
    fun opened(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.dataString

    /** Runs the main looper, 100 ms of its clock at a time, until [check] holds; fails after [seconds]. */
    fun waitFor(what: String, seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (BaseDialog.getRunningDialogList() - staleTips).filterIsInstance<PopTip>().forEach { tips.add(it.message.toString()) }
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; prompts: $tips")
            Thread.sleep(20)
        }
    }

    /** Waits until ToolsUtil.prompt has shown [text]. */
    fun waitTip(text: String) = waitFor("prompt $text") { text in tips }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Home, started from the manifest's launcher entry as the launcher does. */
    fun home(): Home {
        val app = RuntimeEnvironment.getApplication()
        return start(Home::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).get()
    }

    /** Home's tool chips, group after group. */
    fun chips(home: Home) = listOf(R.id.tChip, R.id.zChip, R.id.xChip, R.id.qChip).map { home.findViewById<ChipGroup>(it) }
        .flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /** Opens the tool behind Home's chip [name], as a user does from the launcher. */
    fun <T : Activity> openTool(name: String, cls: Class<T>): T {
        val home = home()
        chips(home).first { it.text.toString() == name }.performClick()
        return next(home, cls)
    }

    /** A bitmap of [w]×[h] whose pixel (x, y) is [colour]. */
    fun bitmap(w: Int, h: Int, colour: (Int, Int) -> Int): Bitmap =
        Utils.newBitmap(IntArray(w * h) { colour(it % w, it / w) }, w, h)

    /** Writes that bitmap as a PNG into [dir]. */
    fun picture(dir: File, w: Int, h: Int, colour: (Int, Int) -> Int): File =
        File(dir, "source${System.nanoTime()}.png").apply { outputStream().use { bitmap(w, h, colour).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** What the app has saved in 途星/[tool]/. */
    fun saved(tool: String) = File(Api.path + tool).listFiles()?.toSet() ?: emptySet()

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Clicks the screen's file card [card] and answers the system picker with [file]. */
    fun pick(a: Activity, card: Int, file: File) {
        click(a, card)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The activity that [from] started last, created and resumed. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component}")
        return start(cls, intent).get()
    }

    /** Every TextView text under [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Registers a new account on the backend stand-in and keeps it in MMKV as the login. */
    fun login(pass: String = "pw"): String {
        val user = "user${System.nanoTime() % 1000000}${users++}"
        get(Api.register + "user=$user&pass=${URLEncoder.encode(pass, "UTF-8")}&mail=$user@mail.example")
        MMKV.defaultMMKV().encode("user", user)
        MMKV.defaultMMKV().encode("pass", pass)
        return user
    }

    fun get(url: String): String = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
}
