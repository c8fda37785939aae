/*
 * Runs a chat screen where the user's questions go to a server and its answer streams back line by
 * line into a RecyclerView list. Each conversation is keyed by a chat id kept in MMKV, and its
 * messages are stored as ChatLog rows in LitePal, which getChatArr reads back on start or when
 * another chat is picked. Two parallel lists share state: chatArr holds everything shown, while
 * messArr and messInt form a rolling window of recent messages whose total length, messPos, is
 * capped before the window is sent as JSON. The isCall, isMess and isChat flags carry a single
 * streamed request from sending to completion, and chatCall lets closing the screen cancel it.
 */
package com.tu.xing.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.utils.addModels
import com.drake.brv.utils.bindingAdapter
import com.drake.brv.utils.linear
import com.drake.brv.utils.models
import com.drake.brv.utils.setup
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ChatAiBotBean
import com.tu.xing.bean.ChatAiItemBean
import com.tu.xing.sql.ChatAiId
import com.tu.xing.sql.ChatLog
import com.tu.xing.util.ToolsUtil
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.litepal.LitePal
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class ChatAiBot : AppCompatActivity() {

    /**
     * Every message shown in the list; after setup it is also the adapter's model list.
     */
    private var chatArr = ArrayList<ChatAiItemBean>()
    /**
     * Oldest-first window of messages sent as context with each request, trimmed from the front
     * when messPos exceeds its cap.
     */
    private var messArr = ArrayList<ChatAiItemBean>()
    /**
     * Content length of each message in messArr at the same index, so trimming can subtract
     * lengths without re-measuring.
     */
    private val messInt = ArrayList<Int>()
    /**
     * Sum of the lengths in messInt, i.e. the character count of the current window.
     */
    private var messPos = 0
    /**
     * True from just before the request is queued until the stream ends or fails; the close and
     * back handlers and the chat picker check it.
     */
    private var isCall = false
    /**
     * Whether the current reply already has a row in the list, so later chunks overwrite it
     * instead of adding rows.
     */
    private var isMess = false
    private var chatRv: RecyclerView? = null
    private var sendImg: ImageView? = null
    private var sendCard: MaterialCardView? = null
    private var chatCall: okhttp3.Call? = null
    /**
     * Limits scrolling to the first chunk of each reply, so the list is not pulled to the bottom
     * on every update.
     */
    private var isChat = false
    private val mmkv: MMKV = MMKV.defaultMMKV()
    /**
     * Id of the open conversation, restored from MMKV so the last chat reopens; null on first
     * launch.
     */
    private var chatID: String? = mmkv.decodeString("chatID")
    /**
     * Switches conversation only when the picker returns result code 10 with a "chatId" extra that
     * differs from the current one; the new id is persisted before the list is reloaded.
     */
    val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 10) {
            val intent = result.data
            val ndID = intent?.getStringExtra("chatId")
            if (ndID != null) {
                if (ndID != chatID.toString()) {
                    chatID = ndID
                    mmkv.encode("chatID", chatID)
                    if (chatID != null) {
                        getChatArr(chatID!!)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_ai)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).navigationBarColor(R.color.white).autoDarkModeEnable(true).keyboardEnable(true).init()
        val chatMore = findViewById<MaterialButton>(R.id.ChatAiTopMore)
        chatMore.setOnClickListener {
            if (isCall) {
                ToolsUtil.prompt(this, "AI正在回答中")
                return@setOnClickListener
            }
            val intent = Intent(this, ChatAiIdActivity::class.java)
            intent.putExtra("chatId", chatID.toString())
            launcher.launch(intent)
        }
        val chatClose = findViewById<MaterialButton>(R.id.ChatAiTopClose)
        chatClose.setOnClickListener {
            if (isCall) {
                MaterialAlertDialogBuilder(this).setTitle("AI正在回答中").setMessage("现在退出该页面会造成数据丢失问题，你确定要退出吗").setNegativeButton("取消", null).setPositiveButton("确定") { _, _ ->
                    chatCall?.cancel()
                    finish()
                }.show()
            } else {
                finish()
            }
        }
        // getChatArr runs before the RecyclerView is looked up, so chatRv is still null here; the
        // filled chatArr is handed to the adapter further down instead.
        if (chatID != null) {
            getChatArr(chatID!!)
        } else {
            // With no stored id, the current date string becomes the new chat's id, and a matching
            // ChatAiId row named "new chat" is saved for the picker.
            chatID = Date().toString()
            mmkv.encode("chatID", chatID)
            val chatAiId = ChatAiId()
            chatAiId.chatId = chatID as String
            chatAiId.chatName = "new chat"
            chatAiId.save()
        }
        val rvView: RecyclerView? = findViewById(R.id.ChatAiRey)
        chatRv = rvView
        rvView?.itemAnimator?.changeDuration = 0
        // Binds every ChatAiItemBean to one item layout; models is set to the same chatArr
        // instance that getChatArr and the streaming code change.
        rvView?.linear()?.setup {
            addType<ChatAiItemBean>(R.layout.item_view_chatai)
        }?.models = chatArr
        sendImg = findViewById(R.id.ChatAiBotImg)
        sendImg?.setColorFilter(getColor(R.color.white_200))
        sendCard = findViewById(R.id.ChatAiBot)
        val chatEdit = findViewById<TextInputEditText>(R.id.ChatAiEdit)
        // Blank input is rejected; otherwise the text is sent and the field is cleared so the next
        // question starts empty.
        sendCard?.setOnClickListener {
            if (TextUtils.isEmpty(chatEdit.text)) {
                ToolsUtil.prompt(this, "请输入问题")
            } else {
                val ndMess = chatEdit.text.toString()
                sendChat(ndMess)
                chatEdit.setText("")
                chatEdit.clearFocus()
            }
        }
        chatEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Tints the send icon to show whether there is text to send.
                sendImg?.setColorFilter(if (TextUtils.isEmpty(editable)) getColor(R.color.white_200) else Color.parseColor("#F5F5F7"))
            }
        })
    }

    //数据反显
    fun getChatArr(chatId: String) {
        // Clears the display list and the context window so no messages from the previous chat
        // remain.
        chatArr.clear()
        messArr.clear()
        messInt.clear()
        messPos = 0
        // The title falls back to "new chat" when no ChatAiId row exists or its name is empty.
        val chatAiId = LitePal.where("chatId = ?", chatID.toString()).find(ChatAiId::class.java)
        val chatName: TextView? = findViewById(R.id.ChatAiTopText)
        chatName?.text = if (chatAiId.isNullOrEmpty()) "new chat" else if (!TextUtils.isEmpty(
                chatAiId[0].chatName
            )
        ) chatAiId[0].chatName else "new chat"
        // Rebuilds both the display list and the context window from the stored rows of this chat.
        val findArr = LitePal.where("chatId = ?", chatID.toString()).find(ChatLog::class.java)
        if (!findArr.isNullOrEmpty()) {
            for (i in findArr.indices) {
                val logItem = ChatAiItemBean(findArr[i].role?:"", findArr[i].content?:"")
                chatArr.add(logItem)
                val int = findArr[i].content.length
                messArr.add(logItem)
                messInt.add(int)
                messPos += int
                // Keeps the loaded window at 1500 characters or less by dropping the oldest
                // messages. Example: lengths 800, 600, 300 sum to 1700, so the 800 is dropped and
                // messPos becomes 900. A single message over 1500 empties the window.
                while (messPos > 1500) {
                    messPos -= messInt[0]
                    messArr.removeAt(0)
                    messInt.removeAt(0)
                }
            }
        }
        val rv = chatRv
        rv?.models = chatArr
        // Scrolls to the last message after a short delay, giving the list time to lay out the new
        // models first.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            try {
                rv?.scrollToPosition(chatArr.size - 1)
            } catch (_: Exception) {
            }
        }, 200)
    }

    //发送提问
    fun sendChat(message: String) {
        if (!ToolsUtil.isLogin()) {
            ToolsUtil.jump(this, "请先登录")
            return
        }
        // Resets the per-reply flags so the first chunk of this answer adds a new row and scrolls
        // once.
        isChat = false
        isMess = false
        UIUtil.hideKeyboard(this)
        val arr = ArrayList<ChatAiItemBean>()
        val mess = ChatAiItemBean("user", message)
        arr.add(mess)
        val int = mess.content.length
        messArr.add(mess)
        messInt.add(int)
        messPos += int
        // Sending allows a larger window of 2200 characters, and the new question is always kept
        // even if it alone is over the limit. Example: a window of 2000 plus a 500-character
        // question gives 2500, so the oldest messages are dropped until the total fits.
        while (messPos > 2200 && messArr.size > 1) {
            messPos -= messInt[0]
            messArr.removeAt(0)
            messInt.removeAt(0)
        }
        val chatrv = chatRv
        chatrv?.addModels(arr)
        // The question is saved to the database as soon as it is sent, not only after a reply
        // arrives.
        if (chatID != null) {
            val chatLog = ChatLog()
            chatLog.chatId = chatID as String
            chatLog.role = "user"
            chatLog.content = message
            chatLog.save()
        }
        try {
            chatrv?.scrollToPosition(
                chatrv.bindingAdapter!!.modelCount - 1
            )
        } catch (_: Exception) {
        }
        // The whole trimmed window, not just the new question, is serialized as the "message" form
        // field.
        val strJson: String = Gson().toJson(messArr)
        Log.e("json", strJson)
        // Hiding the send button blocks a second request until this one finishes or fails.
        sendCard?.visibility = View.GONE
        // A timeout of zero means OkHttp never times out, so a long streamed answer is not cut
        // off.
        val okHttpClient = okhttp3.OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.SECONDS) // 设置连接超时时间
            .writeTimeout(0, TimeUnit.SECONDS) // 设置写超时时间
            .readTimeout(0, TimeUnit.SECONDS)
            .build()

        val requestBody = FormBody.Builder()
            .add("message", strJson)
            .build()
        // 创建一个请求对象
        val request: Request = Request.Builder().url("${Api.ChatAiBot}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}").post(requestBody).build()
        // Set before enqueueing so the close and back handlers already warn while the request is
        // in flight.
        isCall = true
        // 发送请求并获取响应
        val call: okhttp3.Call = okHttpClient.newCall(request)
        // The callback runs on an OkHttp thread; any change to views or to chatArr is posted to
        // the UI thread with runOnUiThread.
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                isCall = false
                runOnUiThread {
                    sendCard?.visibility = View.VISIBLE
                }
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // A response with no body is treated as a failed request.
                response.body?.let {
                    val reader = BufferedReader(InputStreamReader(it.byteStream()))
                    var line: String?
                    try {
                        // Each non-empty line of the body is parsed on its own as a ChatAiBotBean,
                        // so the server is expected to send one JSON object per line.
                        while (reader.readLine().also { e -> line = e } != null) {
                            line?.let { it1 ->
                                if (!TextUtils.isEmpty(it1)) {
                                    Log.e("数据", it1)
                                    try {
                                        val dataBean: ChatAiBotBean =
                                            Gson().fromJson(it1, ChatAiBotBean::class.java)
                                        runOnUiThread {
                                            val chatBean =
                                                ChatAiItemBean("assistant", dataBean.text?:"")
                                            // The first chunk adds an assistant row; later chunks
                                            // replace that last row, so each chunk's text stands
                                            // for the whole reply shown so far.
                                            if (isMess) {
                                                val index = chatArr.size - 1
                                                chatArr[index] = chatBean
                                                chatRv?.bindingAdapter?.notifyItemChanged(index)
                                            } else {
                                                val arr = ArrayList<ChatAiItemBean>()
                                                arr.add(chatBean)
                                                chatRv?.bindingAdapter?.addModels(arr)
                                                isMess = true
                                            }
                                            if (!isChat) {
                                                isChat = true
                                                try {
                                                    chatRv?.scrollToPosition(
                                                        chatRv?.bindingAdapter!!.modelCount - 1
                                                    )
                                                } catch (_: Exception) {
                                                }
                                            }
                                            // The stream ends when the server marks it done or
                                            // sends a code other than "200"; either way the send
                                            // button comes back.
                                            if (dataBean.done || dataBean.code != "200") {
                                                isCall = false
                                                sendCard?.visibility = View.VISIBLE
                                            }
                                            // Only a reply that finished with code "200" is
                                            // stored, and only its final text.
                                            if (dataBean.done && dataBean.code == "200") {
                                                val chatLog = ChatLog()
                                                chatLog.chatId = chatID.toString()
                                                chatLog.role = "assistant"
                                                chatLog.content = dataBean.text
                                                chatLog.save()
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // A line that fails to parse ends this reply and shows the
                                        // error, but the loop keeps reading the lines that follow.
                                        isCall = false
                                        ToolsUtil.prompt(this@ChatAiBot, "对话失败,$e")
                                        runOnUiThread {
                                            sendCard?.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // Read errors, including the one caused by cancelling the call, go through
                        // the same path as a connection failure.
                        onFailure(call, e)
                    } finally {
                        reader.close()
                    }
                }
                    ?: run {
                        // Clears the busy flag and restores the send button so the user can try
                        // again.
                        isCall = false
                        ToolsUtil.prompt(this@ChatAiBot, "请求数据失败")
                        runOnUiThread {
                            sendCard?.visibility = View.VISIBLE
                        }
                    }
            }
        })
        // Kept so the close dialog, the back dialog and onDestroy can cancel the stream.
        chatCall = call
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the stream when the screen closes; a reply that is cut off this way is
        // not saved.
        chatCall?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled here instead of by the default: it asks for confirmation while a reply
        // is streaming and otherwise closes the screen.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCall) {
                MaterialAlertDialogBuilder(this).setTitle("AI正在回答中").setMessage("现在退出该页面会造成数据丢失问题，你确定要退出吗").setNegativeButton("取消", null).setPositiveButton("确定") { _, _ ->
                    chatCall?.cancel()
                    finish()
                }.show()
                false
            } else {
                finish()
                false
            }
        } else super.onKeyDown(keyCode, event)
    }
}
