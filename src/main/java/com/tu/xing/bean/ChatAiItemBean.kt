/*
 * Binds one chat message row in a list: user messages show as plain text on the right side, and
 * every other role renders its content as Markdown on the left. Each item carries only a role and
 * a content string, and onBind reads them from the adapter's model at the holder's position.
 */
package com.tu.xing.bean

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.tu.xing.R
import io.noties.markwon.Markwon
import io.noties.markwon.image.glide.GlideImagesPlugin

class ChatAiItemBean(
    val role : String = "",
    val content : String = "assistant"
) : ItemBind {

    override fun onBind(holder: BindingAdapter.BindingViewHolder) {
        // The model is fetched from the adapter by position rather than read from this instance.
        val m : ChatAiItemBean = holder.adapter.getModel(holder.modelPosition)
        val chatAiLeftLay  = holder.itemView.findViewById<LinearLayout>(R.id.ChatAiLogLeft)
        val chatAiLeftTxt  = holder.itemView.findViewById<TextView>(R.id.ChatAiLogLeftTxt)
        val chatAiRightLay = holder.itemView.findViewById<RelativeLayout>(R.id.ChatAiLogRight)
        val chatAiRightTxt = holder.itemView.findViewById<TextView>(R.id.ChatAiLogRightTxt)
        // Only the exact role "user" goes right; any other value, empty included, takes the left
        // Markdown branch.
        if (m.role == "user") {
            chatAiLeftLay .visibility = View.GONE
            chatAiRightLay.visibility = View.VISIBLE
            chatAiRightTxt.text = m.content
        } else {
            chatAiRightLay.visibility = View.GONE
            chatAiLeftLay .visibility = View.VISIBLE
            // A new Markwon instance is built on every bind of a non-user row; Glide loads its
            // images.
            val markwon: Markwon = Markwon.builder(holder.context)
                .usePlugin(GlideImagesPlugin.create(holder.context))
                .build()
            markwon.setMarkdown(chatAiLeftTxt,m.content)
        }
    }
}
