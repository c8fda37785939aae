/*
 * Holds a paged list of interglar changes and binds each change to a row showing its name, its
 * time and a signed, colored amount.
 */
package com.tu.xing.bean

import android.graphics.Color
import android.widget.TextView
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.tu.xing.R
import java.util.ArrayList

class UsDepleteBean {
    val code  : String = ""
    val msg   : String = ""
    val data  : ArrayList<Item> = arrayListOf()
    val pages : Int = 1

    class Item : ItemBind {
        var name     : String = ""
        var isadd    : String = ""
        var time     : String = ""
        var interglar: String = ""
        override fun onBind(holder: BindingAdapter.BindingViewHolder) {
            val m : Item = holder.adapter.getModel(holder.modelPosition)
            holder.itemView.findViewById<TextView>(R.id.itDepName).text = m.name
            holder.itemView.findViewById<TextView>(R.id.itDepTime).text = m.time
            val vla : TextView = holder.itemView.findViewById(R.id.itDepVla)
            // Only an isadd of exactly "true" gives a plus sign in #81c784; anything else, empty
            // included, is shown as a minus in #e57373. For example, an interglar of "5" shows as
            // +5 or -5.
            if (m.isadd == "true") {
                vla.text = "+${m.interglar}"
                vla.setTextColor(Color.parseColor("#81c784"))
            } else {
                vla.text = "-${m.interglar}"
                vla.setTextColor(Color.parseColor("#e57373"))
            }
        }
    }
}
