/*
 * Shows a list of top-up options fetched from the server and lets the user pay for one through a
 * chosen channel. onCreate sets up the layout, bar colours and top bar, then starts a background
 * thread that downloads the option list; parsing and binding happen back on the UI thread. Tapping
 * a row opens a dialog showing that row's amount and three cards, each opening a browser URL built
 * from the encoded user, the row position as id and a channel type.
 */
package com.tu.xing

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ando.file.core.FileOpener
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.bean.PayBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class UserPay: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_pay)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init();

        // The callback finishes the activity only when the top bar reports 1.
        TopBar(layoutInflater, findViewById(R.id.UserPayTop), "途星充值"){
            if (it == 1)finish()
        }

        // execute() blocks, so the request runs off the main thread and hands its result back with
        // runOnUiThread.
        Thread {
            val client = OkHttpClient()
            val request = Request.Builder().url(Api.api + "pay").build()
            try {
                // body can be null, and Gson returns null for null input, so the list is then null
                // instead of throwing.
                val data = client.newCall(request).execute().body?.string()
                runOnUiThread {
                    try {
                        val list = Gson().fromJson<ArrayList<PayBean>>(data, object : TypeToken<ArrayList<PayBean>>() {}.type)
                        findViewById<RecyclerView>(R.id.UserPayRey).linear().setup {
                            addType<PayBean>(R.layout.item_view_pay)
                            onClick(R.id.itPayLay) {
                                // modelPosition is the tapped row's index, used for the amount and
                                // as the id in every URL, so the id follows list order: the third
                                // row sends id=2.
                                val pay = getModel<PayBean>(modelPosition).pay
                                val view = layoutInflater.inflate(R.layout.dialog_view_pay, null)
                                view.findViewById<TextView>(R.id.itPayMoney1).text = pay
                                view.findViewById<TextView>(R.id.itPayMoney2).text = pay
                                view.findViewById<TextView>(R.id.itPayMoney3).text = pay
                                view.findViewById<MaterialCardView>(R.id.itPayLay1).setOnClickListener {
                                    // The three cards differ only in type (alipay, wxpay, qqpay);
                                    // the user is URL-encoded as UTF-8, and a non-null second
                                    // callback argument is shown as a prompt.
                                    FileOpener.openBrowser(this@UserPay,Api.pay + "user="+URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")+"&id=$modelPosition&type=alipay"){ _, s ->
                                        if (s != null) {
                                            ToolsUtil.prompt(this@UserPay,s)
                                        }
                                    }
                                }
                                view.findViewById<MaterialCardView>(R.id.itPayLay2).setOnClickListener {
                                    FileOpener.openBrowser(this@UserPay,Api.pay + "user="+URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")+"&id=$modelPosition&type=wxpay"){ _, s ->
                                        if (s != null) {
                                            ToolsUtil.prompt(this@UserPay,s)
                                        }
                                    }
                                }
                                view.findViewById<MaterialCardView>(R.id.itPayLay3).setOnClickListener {
                                    FileOpener.openBrowser(this@UserPay,Api.pay + "user="+URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")+"&id=$modelPosition&type=qqpay"){ _, s ->
                                        if (s != null) {
                                            ToolsUtil.prompt(this@UserPay,s)
                                        }
                                    }
                                }
                                // Tapping a card opens the browser without dismissing this dialog.
                                MaterialAlertDialogBuilder(this@UserPay)
                                    .setView(view)
                                    .show()
                            }
                        }.models = list
                    } catch (e: Exception) {
                        // Parse errors are caught here because runOnUiThread only posts this
                        // block, so the outer catch never sees them.
                        ToolsUtil.prompt(this@UserPay, "解析数据失败")
                    }
                }
            } catch (e: Exception) {
                // Catches request failures on the background thread, and prompt is called from
                // that thread.
                ToolsUtil.prompt(this@UserPay, "数据加载失败")
            }
        }.start()
    }
}
