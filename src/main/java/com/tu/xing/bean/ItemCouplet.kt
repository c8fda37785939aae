/*
 * Holds a paged list of couplet records, where each nested Item binds its uplink, allied and time
 * strings into three text views of a list row.
 */
package com.tu.xing.bean

import android.widget.TextView
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.tu.xing.R
import java.util.ArrayList

class ItemCouplet {
    val code  : String = ""
    val msg   : String = ""
    val data  : ArrayList<Item> = arrayListOf()
    val pages : Int = 1

    class Item : ItemBind {
        var uplink : String = ""
        var allied : String = ""
        var time   : String = ""
        override fun onBind(holder: BindingAdapter.BindingViewHolder) {
            // Values come from the adapter's model at this holder's position, not from this
            // instance.
            val m : Item = holder.adapter.getModel(holder.modelPosition)
            holder.itemView.findViewById<TextView>(R.id.itCouText1).text = m.uplink
            holder.itemView.findViewById<TextView>(R.id.itCouText2).text = m.allied
            holder.itemView.findViewById<TextView>(R.id.itCouTime).text = m.time
        }
    }
}
