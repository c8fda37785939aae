/*
 * Lists saved ChatAiId rows newest first and lets the user pick one, create a named one or delete
 * one. Picking or creating returns the row's chatId to the caller with result code 10 and
 * finishes. The chatId passed in by the launching intent marks the conversation in use, and the
 * delete handler refuses to remove that one.
 */
package com.tu.xing.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.sql.ChatAiId
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import org.litepal.LitePal
import java.util.Date

class ChatAiIdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_ai_id)

        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .keyboardEnable(true)
            .init()
        TopBar(layoutInflater, findViewById(R.id.ChatIdTop), "对话记录",
            onListener = {
                if (it == 1) {
                    finish()
                }
            })
        // AlertDialog buttons dismiss the dialog when tapped, so an empty name shows a prompt and
        // still closes the dialog without saving.
        findViewById<MaterialButton>(R.id.CHatIdNew).setOnClickListener {
            val dialog=layoutInflater.inflate(R.layout.dialog_view_edit,null)
            dialog.findViewById<TextInputLayout>(R.id.dialog_view_layout).hint="请输入对话名称"
            val name = dialog.findViewById<TextInputEditText>(R.id.dialog_view_edit)
            MaterialAlertDialogBuilder(this).setTitle("创建对话").setView(dialog).setNegativeButton("取消",null).setPositiveButton("确定"){d,i->
                if (name.text.toString().isEmpty()){
                    ToolsUtil.prompt(this,"请输入对话名称")
                }else{
                    // The new chatId is the text form of the current time, which has one-second
                    // resolution. The same string is stored in the row and returned to the caller.
                    val idName = Date().toString()
                    Log.e("id",idName)
                    val chatAiId = ChatAiId()
                    chatAiId.chatId = idName
                    chatAiId.chatName = name.text.toString()
                    // save() returns false when the insert fails. In that case the activity stays
                    // open and only a prompt is shown.
                    val isSave =  chatAiId.save()
                    if (isSave){
                        val intent=Intent()
                        intent.putExtra("chatId",idName)
                        // This uses the same result code and extra key as the row-tap handler
                        // below, so the caller reads a newly created chat and a picked chat the
                        // same way.
                        setResult(10,intent)
                        finish()
                    }else{
                        ToolsUtil.prompt(this,"创建新对话失败")
                    }
                }
            }.show()
        }
        // Rows are loaded once in onCreate, and "id desc" puts the most recently inserted row at
        // the top.
        val list = LitePal.order("id desc").find(
            ChatAiId::class.java
        )
        // When the extra is absent, toString() yields the text "null", so the current-chat guard
        // matches only a row whose chatId is that same text.
        val chatId = intent.getStringExtra("chatId").toString()
        findViewById<RecyclerView>(R.id.ChatIdRey).linear().setup {
            addType<ChatAiId>(R.layout.item_view_chatai_id)
            onBind {
                val data = getModel<ChatAiId>()
                val chatName = itemView.findViewById<TextView>(R.id.itChatIdName)
                // A row with an empty or null name is shown as "new chat".
                chatName.text = if (TextUtils.isEmpty(data.chatName)) "new chat" else data.chatName
            }
            // Deletion goes by chatId, so every stored row sharing that id is removed before the
            // adapter's list drops the item at this position.
            onClick(R.id.itChatMoreLay){
                val data = getModel<ChatAiId>()
                if (data.chatId == chatId) {
                    ToolsUtil.prompt(this@ChatAiIdActivity, "正在对话中，无法进行操作")
                } else {
                    LitePal.deleteAll(ChatAiId::class.java, "chatId = ?", data.chatId)
                    mutable.removeAt(layoutPosition)
                    notifyItemRemoved(layoutPosition)
                }
            }
            // Tapping a row returns its chatId to the caller and closes the screen.
            onClick(R.id.itChatIdLay) {
                val data = getModel<ChatAiId>()
                val intent = Intent()
                intent.putExtra("chatId", data.chatId)
                setResult(10, intent)
                finish()
            }

        }.models = list

    }
}
