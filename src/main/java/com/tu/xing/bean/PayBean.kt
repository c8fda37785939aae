/*
 * Binds one payment option row. The integral and pay values fill two text views, the pay_no price
 * is rendered through Markwon with strikethrough, and the message fills a fourth view.
 */
package com.tu.xing.bean

import android.widget.TextView
import com.drake.brv.BindingAdapter
import com.drake.brv.item.ItemBind
import com.tu.xing.R
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin

class PayBean : ItemBind {
    var pay : String = ""
    var pay_no : String = ""
    var integral : String = ""
    var msg : String = ""

    override fun onBind(holder: BindingAdapter.BindingViewHolder) {
        val m : PayBean = holder.adapter.getModel(holder.modelPosition)
        holder.itemView.findViewById<TextView>(R.id.itPayVla).text = m.integral
        holder.itemView.findViewById<TextView>(R.id.itPayPay).text = "￥ ${m.pay}"
        // The strikethrough plugin is what turns the tilde-wrapped text into struck-through text;
        // for example, a pay_no of "30" shows as ￥30 crossed out.
        val markwon: Markwon = Markwon.builder(holder.context)
            .usePlugin(StrikethroughPlugin.create())
            .build()
        markwon.setMarkdown(
            holder.itemView.findViewById<TextView>(R.id.itPayNo),
            "~~￥${m.pay_no}~~"
        )
        holder.itemView.findViewById<TextView>(R.id.itPayMsg).text = m.msg
    }
}
