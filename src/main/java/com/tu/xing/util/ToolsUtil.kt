/*
 * Small helpers for activities: capturing views, opening the Login or UserLog screen with an
 * optional tip extra, PopTip messages, clipboard and share intents, media scanning, and time, MD5
 * and Base64 strings. Login state lives in the default MMKV store under the keys user and pass,
 * which isLogin, removeLogin, getUser and getPass all read or clear.
 */
package com.tu.xing.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.util.Base64
import android.view.View

import com.kongzue.dialogx.dialogs.PopTip
import com.tencent.mmkv.MMKV
import com.tu.xing.Login
import com.tu.xing.UserLog

import java.io.File
import java.security.MessageDigest
import java.util.Date
import java.util.regex.Pattern

import okhttp3.internal.and

object ToolsUtil {//工具类

    fun viewToBitmap(view: View): Bitmap {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun jump(activity: Activity, str: String? = null) {
        val intent = Intent(activity, Login::class.java)
        str?.let { intent.putExtra("tip", it) }
        activity.startActivity(intent)
    }

    fun jump2(activity: Activity, str: String? = null) {
        val intent = Intent(activity, UserLog::class.java)
        str?.let { intent.putExtra("tip", it) }
        activity.startActivity(intent)
    }

    const val WARNING = 2
    const val SUCCESS = 1
    const val ERROR = 3

    /**
     * Posts to the UI thread, so it can be called from background callbacks.
     */
    fun prompt(activity: Activity, str: CharSequence) {//弹出提示
        activity.runOnUiThread {
            PopTip.show(str)
        }
    }

    fun copy(activity: Activity, str: String) {//复制内容
        val clipboard =
            activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("simple text", str)
        clipboard.setPrimaryClip(clip)
    }

    fun upDateMedia(str: String, activity: Activity) {
        try {
            val file = File(str)
            val uri = Uri.fromFile(file)
            // Any exception is caught and ignored, so callers get no signal when the scan request
            // fails.
            activity.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri
                )
            )
        } catch (e: Exception) {
        }
    }


    /**
     * Holds only hour, minute and second, e.g. 03-07-09, and ShareUtil puts it in image file
     * names.
     */
    fun getChristen() = SimpleDateFormat("hh-mm-ss").format(Date())

    fun getDate() = SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(Date())

    fun getMd5(str: String): String {//MD5摘要
        var value = ""
        val instance = MessageDigest.getInstance("MD5")
        instance.update(str.toByteArray())
        val bytes = instance.digest()
        for (token in bytes) {
            // and 0xff turns the signed byte into 0..255. Values up to 15 get a leading zero, so
            // each byte becomes two hex digits (10 becomes 0a) and the result has 32 characters.
            val byteValue = token and 0xff
            if (byteValue <= 15) {
                value += "0"
            }
            value += java.lang.Integer.toHexString(byteValue)
        }
        return value
    }

    /**
     * Counts as logged in when both keys exist; their values are not checked.
     */
    fun isLogin() =
        MMKV.defaultMMKV().containsKey("user") && MMKV.defaultMMKV().containsKey("pass")


    fun removeLogin() {
        MMKV.defaultMMKV().removeValueForKey("user")
        MMKV.defaultMMKV().removeValueForKey("pass")
    }

    /**
     * decodeString returns null for a missing key, and toString turns that into the text null.
     */
    fun getUser() = MMKV.defaultMMKV().decodeString("user").toString()

    fun getPass() = MMKV.defaultMMKV().decodeString("pass").toString()

    fun getBase64(str: String): String {//Base64编码
        return try {
            // DEFAULT flags end the output with a newline. Any exception yields an empty string.
            Base64.encodeToString(str.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            ""
        }
    }

    fun getUrl(text: String) = StringBuffer().let { sb ->
        Pattern.compile("((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#\$%^&*+?:_/=<>]*)?)|((www.)|[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#\$%^&*+?:_/=<>]*)?)")
            .matcher(text)
            .let { m ->
                if (m.find())
                    sb.append(m.group())
            }
        sb.toString()
    }


    fun shareStr(activity: Activity, str: String) {
        val textIntent = Intent(Intent.ACTION_SEND)
        textIntent.type = "text/plain"
        textIntent.putExtra(Intent.EXTRA_TEXT, str)
        activity.startActivity(Intent.createChooser(textIntent, "分享"))
    }

}
