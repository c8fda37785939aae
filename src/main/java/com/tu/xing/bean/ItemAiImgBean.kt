/*
 * Holds a paged list of image tasks and binds each task to a list row. The outer class carries a
 * code, a message, the task list and a page count. Each nested ItemBean fills the text, style and
 * resolution views, then shows either the loaded image or a loading layout, depending on its
 * status string.
 */
package com.tu.xing.bean

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.google.android.material.card.MaterialCardView
import com.tu.xing.R
import java.util.ArrayList

class ItemAiImgBean {
    val code  : String = ""
    val msg   : String = ""
    val data  : ArrayList<ItemBean> = arrayListOf()
    val pages : Int = 1

    class ItemBean : ItemBind {
        val taskId  : String = ""
        val text    : String = ""
        val style   : String = ""
        val resolution: String = ""
        val image   : String = ""
        val time    : String = ""
        val interglar: String = ""
        val status  : String = ""

        override fun onBind(holder: BindingAdapter.BindingViewHolder) {
            val m : ItemBean = holder.adapter.getModel(holder.modelPosition)
            holder.itemView.findViewById<TextView>(R.id.itAiImgText).text = m.text
            holder.itemView.findViewById<TextView>(R.id.itAiImgStyle).text = m.style
            holder.itemView.findViewById<TextView>(R.id.itAiImgRes).text = m.resolution
            // Only the exact string "true" counts as done: the image card is shown and Glide loads
            // the image string into it. Any other status, empty included, hides the card and shows
            // the loading layout instead.
            if (m.status == "true") {
                holder.itemView.findViewById<MaterialCardView>(R.id.itAiImgSrcLay).visibility = View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.itAiImgLoa).visibility = View.GONE
                Glide.with(holder.context)
                    .load(m.image)
                    .into(holder.itemView.findViewById<ImageView>(R.id.itAiImgSrc))
            } else {
                holder.itemView.findViewById<MaterialCardView>(R.id.itAiImgSrcLay).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.itAiImgLoa).visibility = View.VISIBLE
            }
        }
    }
}
