/*
 * Binds one row for an item and its category: the name and type strings go into two text views,
 * and the type string picks the icon and tint of a button.
 */
package com.tu.xing.bean

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.google.android.material.button.MaterialButton
import com.tu.xing.R

class LitterBean : ItemBind {
    var name : String = ""
    var type : String = ""
    var msg : String = ""

    override fun onBind(holder: BindingAdapter.BindingViewHolder) {
        val m : LitterBean = holder.adapter.getModel(holder.modelPosition)
        holder.itemView.findViewById<TextView>(R.id.itLitterName).text = m.name
        holder.itemView.findViewById<TextView>(R.id.itLitterDate).text = m.type
        val btnImg : MaterialButton = holder.itemView.findViewById(R.id.itLitterImg)
        val colorStr : String
        // Three exact type strings each map to their own icon and color; any other value, empty
        // included, falls through to the garbafe_hazardous icon with color #e57373.
        when (m.type) {
            "可回收垃圾" -> {
                btnImg.setIconResource(R.drawable.garbage_recyclable)
                colorStr = "#81c784"
            }
            "干垃圾" -> {
                btnImg.setIconResource(R.drawable.garbage_dry)
                colorStr = "#ffd54f"
            }
            "湿垃圾" -> {
                btnImg.setIconResource(R.drawable.garbage_wet)
                colorStr = "#64b5f6"
            }
            else -> {
                btnImg.setIconResource(R.drawable.garbafe_hazardous)
                colorStr = "#e57373"
            }
        }
        // colorStr is assigned in every branch, so Color.parseColor always receives one of the
        // four hex literals above.
        btnImg.iconTint = ColorStateList.valueOf(Color.parseColor(colorStr))
    }
}
