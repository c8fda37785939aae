/*
 * Runs a chat screen with an AI. It loads the current conversation's stored messages from LitePal
 * into a RecyclerView, saves each typed question as a ChatLog row, and posts the whole message
 * list as JSON to a remote endpoint, reading the streamed reply line by line. The current
 * conversation id is kept in MMKV under "chatID" and is created from the current date when absent.
 * Picking another conversation in ChatAiIdActivity returns result code 10 with "chatId", which
 * reloads the list. isCall marks a pending request, and chatCall holds that request so that
 * closing or destroying the screen can cancel it.
 */
package com.tu.xing.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent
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
import com.tu.xing.bean.ChatAiItemBean
import com.tu.xing.sql.ChatAiId
import com.tu.xing.sql.ChatLog
import com.tu.xing.util.ToolsUtil
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.litepal.LitePal

class ChatAi : AppCompatActivity() {
    private var sendCard: MaterialCardView? = null
    /**
     * Backing list for the adapter: getChatArr rebuilds it from the database, and sendChat
     * serializes it as the request payload.
     */
    private var chatArr: ArrayList<ChatAiItemBean> = ArrayList()
    private var chatRv: RecyclerView? = null
    private var sendImg: ImageView? = null
    /**
     * Set to true just before a request is enqueued and back to false in onFailure or when the
     * body is null; the two top buttons check it.
     */
    private var isCall = false
    private val mmkv = MMKV.defaultMMKV()
    /**
     * Read once when the activity is constructed; it is null on first use, which onCreate handles
     * by creating a new conversation.
     */
    private var chatID: String? = mmkv.decodeString("chatID")
    private var isChat = false
    private var isMess = false
    /**
     * Kept so that the close dialog and onDestroy can cancel the request that is in flight.
     */
    private var chatCall: Call? = null
    /**
     * Only result code 10 is handled. An id equal to the current one is ignored, so reopening the
     * same conversation does not reload it.
     */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 10) {
            result.data?.let {
                val id = it.getStringExtra("chatId")
                if (id!=null && id!=chatID.toString()) {
                    chatID = id
                    mmkv.encode("chatID", id)
                    getChatArr(id)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_ai)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .keyboardEnable(true)
            .init()

        //打开对话列表
        findViewById<MaterialButton>(R.id.ChatAiTopMore).setOnClickListener {
            // Switching conversations while an answer is pending is refused with a prompt.
            if (isCall) {
                ToolsUtil.prompt(this@ChatAi,"AI正在回答中")
                return@setOnClickListener
            }
            val intent= Intent(this, ChatAiIdActivity::class.java)
            intent.putExtra("chatId",chatID.toString())
            launcher.launch(intent)
        }
        //退出对话框
        findViewById<MaterialButton>(R.id.ChatAiTopClose).setOnClickListener {
            // A pending request requires confirmation, and confirming cancels the call before
            // finishing.
            if (isCall) {
                MaterialAlertDialogBuilder(this@ChatAi)
                    .setTitle("AI正在回答中")
                    .setMessage("现在退出该页面会造成数据丢失问题，你确定要退出吗")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _,_ ->
                        chatCall?.cancel()
                        finish()
                    }
                    .show()
            }else {
                finish()
            }
        }


        // A stored id reloads its history; otherwise a new id is made from Date().toString() and
        // saved both to MMKV and as a ChatAiId row named "new chat".
        if (chatID!=null) {
            // chatRv is still null here, so setting its models in getChatArr does nothing. chatArr
            // is filled now and handed to the adapter by setup below, and the delayed scroll runs
            // after chatRv exists.
            getChatArr(chatID!!)
        }else {
            chatID = Date().toString()
            mmkv.encode("chatID", chatID)
            ChatAiId().apply {
                this.chatId = chatID!!
                this.chatName = "new chat"
            }.save()
        }
        chatRv = findViewById<RecyclerView>(R.id.ChatAiRey).apply {
            // A zero change duration makes item updates redraw without the default change
            // animation.
            this.itemAnimator?.changeDuration = 0
        }
        chatRv?.linear()?.setup {
            addType<ChatAiItemBean>(R.layout.item_view_chatai)
        }?.models = chatArr

        sendImg = findViewById<ImageView>(R.id.ChatAiBotImg).apply {
            this.setColorFilter(getColor(R.color.white_200))
        }

        sendCard = findViewById<MaterialCardView>(R.id.ChatAiBot)//底部发送按钮
        val text = findViewById<TextInputEditText>(R.id.ChatAiEdit)//输入框
        sendCard?.setOnClickListener {
            // Empty input only shows a prompt; otherwise the text is sent and the field is
            // cleared.
            if (TextUtils.isEmpty(text.text)) {
                ToolsUtil.prompt(this,"请输入问题")
            }else {
                sendChat(text.text.toString())
                text.setText("")
                text.clearFocus()
            }
        }

        text.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                // The send icon is dimmed while the field is empty and lightened once it has text.
                sendImg?.setColorFilter(if (TextUtils.isEmpty(s)) getColor(R.color.white_200) else Color.parseColor("#F5F5F7"))
            }
        })
    }


    /**
     * Clears chatArr, sets the title from the ChatAiId row, rebuilds the messages from ChatLog
     * rows, then scrolls to the last item after 200 ms. For an empty list the position is -1, and
     * any exception from the scroll is swallowed.
     */
    fun getChatArr(id:String) {
        chatArr.clear()
        // The title falls back to "new chat" when no row matches or its name is empty.
        val chatId = LitePal.where("chatId = ?",chatID.toString()).find(ChatAiId::class.java)
        findViewById<TextView>(R.id.ChatAiTopText).apply {
            text = if (chatId != null && chatId.isNotEmpty() && !TextUtils.isEmpty(chatId[0].chatName)) {
                chatId[0].chatName
            }else {
                "new chat"
            }
        }
        // Rows become ChatAiItemBean entries in the order LitePal returns them.
        val array = LitePal.where("chatId = ?", chatID.toString()).find(ChatLog::class.java)
        if (array!=null && array.isNotEmpty()) {
            for (i in array) {
                val bean = ChatAiItemBean(role = i.role, content = i.content)
                chatArr.add(bean)
            }
        }
        chatRv?.models = chatArr
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            try {
                chatRv?.scrollToPosition(chatArr.size-1)
            }catch (_:Exception){}
        },200)
    }

    /**
     * Shows and stores the question, then posts the conversation to the server and streams the
     * reply.
     */
    fun sendChat(str:String) {
        // When not logged in, nothing is shown, saved or sent.
        if (!ToolsUtil.isLogin()) {
            ToolsUtil.jump(this,"请先登录")
            return
        }
        isChat = false
        isMess = false
        UIUtil.hideKeyboard(this)
        val bean = ChatAiItemBean(role = "user",content = str)
        val temp = ArrayList<ChatAiItemBean>()
        temp.add(bean)
        // The user's bubble appears at once and is then persisted under the current chatID.
        chatRv?.addModels(temp)
        chatID?.let {
            val log = ChatLog().apply {
                chatId = chatID!!
                role = "user"
                content = str
            }
            log.save()
        }
        try {
            // Scrolls to the newest item: with 5 models the position is 4.
            chatRv?.scrollToPosition(chatRv?.bindingAdapter!!.modelCount -1)
        }catch (e:Exception){}
        val json = Gson().toJson(chatArr)
        Log.e("json",json)
        //隐藏发送按钮
        sendCard?.visibility = View.GONE
        // In OkHttp a zero timeout means no limit, so a long streamed answer is not cut off.
        val client = OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.SECONDS) // 不限制连接超时
            .writeTimeout(0, TimeUnit.SECONDS) // 不限制写入超时
            .readTimeout(0, TimeUnit.SECONDS) // 不限制读取超时
            .build()
        val requestBody: RequestBody = FormBody.Builder()
            .add("message", json)
            .build()
        // Credentials are URL-encoded and appended directly after Api.ChatAiBot, so that value
        // supplies the separator before "user=".
        val request = Request.Builder()
            .url("${Api.ChatAiBot}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}")
            .post(requestBody)
            .build()
        // Set before enqueueing so the top buttons see the pending state at once.
        isCall = true
        chatCall = client.newCall(request)
        chatCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Runs on OkHttp's thread; only the visibility change is posted to the UI thread.
                isCall = false
                ToolsUtil.prompt(this@ChatAi,"请求数据失败")
                runOnUiThread {
                    sendCard?.visibility = View.VISIBLE
                }
            }

            // Reads the body as a stream, one line at a time, skipping blank lines and logging
            // each remaining line.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                if (body != null) {
                    val reader = BufferedReader(InputStreamReader(body.byteStream()))
                    var line: String?
                    try {
                        while (reader.readLine().also { line = it } != null) {
                            // 逐行读取数据流
                            if (!TextUtils.isEmpty(line)) {
                                Log.e("数据", line!!)
                            }
                        }
                    } catch (e: IOException) {
                        // A read error takes the failure path, which resets isCall and shows the
                        // send button again.
                        onFailure(call, e)
                    } finally {
                        // Closes the reader on every path, including after an error.
                        reader.close()
                    }
                }else {
                    isCall = false
                    ToolsUtil.prompt(this@ChatAi,"请求数据失败")
                    runOnUiThread {
                        sendCard?.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the request from running on after the screen is gone.
        chatCall?.cancel()
    }
}
