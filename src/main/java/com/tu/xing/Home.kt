/*
 * Home screen activity that wires its buttons, asks for storage permission when it is missing, and
 * loads a remote JSON config on a background thread. The config is parsed on the UI thread and
 * drives, in order, the banner image, a one-time announcement dialog and an update prompt. Four
 * chip groups are built from hard-coded lists. Each chip's label is passed to chipClick, which
 * maps the label to a feature activity. The default MMKV store is the only state kept between
 * launches: it remembers the last announcement the user answered.
 */
package com.tu.xing

import ando.file.core.FileOpener
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.tencent.mmkv.MMKV
import com.tu.xing.bean.HomeBean
import com.tu.xing.bean.HomeChip
import com.tu.xing.ui.Bmi
import com.tu.xing.ui.ChatAiBot
import com.tu.xing.ui.Couplet
import com.tu.xing.ui.ImageBdAi
import com.tu.xing.ui.ImageBdColorize
import com.tu.xing.ui.ImageCompress
import com.tu.xing.ui.ImageToLocal
import com.tu.xing.ui.ImageToTx
import com.tu.xing.ui.ImageTxSwap
import com.tu.xing.ui.LitterGet
import com.tu.xing.ui.ShortToImage
import com.tu.xing.ui.ShortToVideo
import com.tu.xing.ui.VideoToAudio
import com.tu.xing.util.ToolsUtil.copy
import com.tu.xing.util.ToolsUtil.isLogin
import com.tu.xing.util.ToolsUtil.jump
import com.tu.xing.util.ToolsUtil.jump2
import com.tu.xing.util.ToolsUtil.prompt
import okhttp3.OkHttpClient
import okhttp3.Request

class Home : AppCompatActivity(){

    /**
     * Holds the "notice" key, which is the announcement text last answered with either dialog
     * button. A message equal to it is not shown again.
     */
    private val hMmKV = MMKV.defaultMMKV()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).navigationBarColor(R.color.white).autoDarkModeEnable(true).init()
        findViewById<MaterialButton>(R.id.HomeUser).setOnClickListener{
            // isLogin() decides which of the two jump helpers runs. Both receive this activity.
            if (isLogin()) jump2(this) else jump(this)
        }
        findViewById<MaterialButton>(R.id.HomeSet).setOnClickListener{
            startActivity(Intent(this,Set::class.java))
        }
        // The request only happens after the positive button is tapped. If the dialog is dismissed
        // some other way, nothing is requested and the dialog comes back on the next onCreate.
        // When the callback's boolean is false, a failure prompt is shown.
        if (!XXPermissions.isGranted(this,Permission.Group.STORAGE)){
            MaterialAlertDialogBuilder(this).setTitle("权限申请").setMessage("途星需要“存储”权限，用于保存图片和视频，为了正常运行请你给予该权限").setPositiveButton("授权") { _, _ ->
                XXPermissions.with(this).permission(Permission.Group.STORAGE).request { _, b -> if (!b) prompt(this,"权限申请失败")}
            }.show()
        }
        // execute() blocks, so the call runs on a plain Thread and its result is handed to the UI
        // thread. Network or read errors are swallowed by the outer catch, and the screen keeps
        // its placeholders.
        Thread{
            val client = OkHttpClient()
            val request: Request = Request.Builder().url(Api.api + "data").build()
            try {
                // Inside apply, `this` is the nullable body string. That is why the activity is
                // referenced as this@Home throughout the block.
                client.newCall(request).execute().body?.string().apply {
                    runOnUiThread {
                        try {
                            // Any exception from here on, such as a null or malformed body, jumps
                            // to the empty catch. Every later step is skipped, so a failed banner
                            // also suppresses the notice and update checks.
                            val getData = Gson().fromJson(this, HomeBean::class.java)
                            // The placeholder and the error image are the same drawable, so a
                            // failed load looks the same as one still in progress.
                            Glide.with(this@Home).load(getData.image).placeholder(R.drawable.image).error(R.drawable.image).into(findViewById<ImageView>(R.id.sAdImg))
                            findViewById<MaterialCardView>(R.id.sAdLay).setOnClickListener{
                                // The callback's second argument is shown to the user only when it
                                // is non-null.
                                FileOpener.openBrowser (this@Home,getData.link){_,i -> if (i!=null)prompt(this@Home,i)}
                            }
                            hMmKV.apply {
                                // The notice shows only when code is the string "true" and msg
                                // differs from the stored value. For example, stored "A" with a
                                // server msg of "A" is skipped, while a server msg of "B" is
                                // shown. Both buttons store msg. Dismissing by tapping outside
                                // stores nothing, so the same notice returns on the next launch.
                                if (getData.code == "true" && this?.decodeString("notice","") != getData.msg){
                                    MaterialAlertDialogBuilder(this@Home).setTitle("软件公告").setMessage(getData.msg).setNegativeButton("取消") { _, _ -> hMmKV?.encode("notice",getData.msg) }.setPositiveButton("确定") { _, _ ->
                                        hMmKV?.encode("notice",getData.msg)
                                        // After confirming, type selects the action and text
                                        // supplies the number or URL for it. Any other type value
                                        // only saves the notice.
                                        when (getData.type) {
                                            "qq" ->  FileOpener.openBrowser (this@Home,"mqqapi://card/show_pslcard?src_type=internal&version=1&uin="+getData.text){_,i -> if (i!=null)prompt(this@Home,i)}
                                            "qun" ->  FileOpener.openBrowser (this@Home,"mqqapi://card/show_pslcard?src_type=internal&version=1&uin="+getData.text+"&card_type=group&source=qrcode"){_,i -> if (i!=null)prompt(this@Home,i)}
                                            "url" ->  FileOpener.openBrowser (this@Home,getData.text){_,i -> if (i!=null)prompt(this@Home,i)}
                                            "interglar" -> startActivity(Intent(this@Home,UserLog::class.java))
                                        }
                                    }.show()
                                }
                            }
                            // This is an exact string inequality against the installed
                            // versionName, so any difference prompts, including a lower server
                            // value. Nothing is stored, so the prompt reappears on every launch
                            // until the versions match. setCancelable(false) means the user must
                            // choose one of the three buttons.
                            if (packageManager.getPackageInfo(packageName,0).versionName != getData.version){
                                MaterialAlertDialogBuilder(this@Home).setTitle("有新版本").setMessage(getData.content).setNeutralButton("复制链接") { _, _ -> copy(this@Home,getData.down);prompt(this@Home,"已复制") }.setNegativeButton("取消",null).setPositiveButton("更新") { _, _ -> FileOpener.openBrowser (this@Home,getData.down ?: ""){_,i -> if (i!=null)prompt(this@Home,i)} }.setCancelable(false).setOnKeyListener { _, _, _ -> false }.show()
                            }
                        }catch (_:Exception){}
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
        // The name is both the chip text and the routing key in chipClick, so a changed label must
        // be changed there too. The pay flag only selects the green or neutral colors.
        val mList = listOf(HomeChip("chatBot", true),HomeChip("AI绘画", true),HomeChip("人像动漫化", true),HomeChip("智能对联", true),HomeChip("垃圾分类查询"),HomeChip("BMI计算"))
        val tChip = findViewById<ChipGroup>(R.id.tChip)
        // Clears any children the layout already holds, so the group contains exactly this list.
        tChip.removeAllViews()
        for (i in mList) {
            // Inflating with attachToRoot false and then calling addView gives the chip the
            // group's layout params. The three groups below repeat this pattern with their own
            // lists.
            val chip:Chip = layoutInflater.inflate(R.layout.item_view_chip,tChip,false) as Chip
            chip.text = i.name
            chip.setOnClickListener{ chipClick(i.name) }
            chip.setChipBackgroundColorResource(if (i.pay) R.color.green_100 else R.color.white_100)
            chip.setTextColor(getColor(if (i.pay) R.color.green_500 else R.color.black_200))
            tChip.addView(chip)
        }
        val mList2 = listOf(HomeChip("短视频解析", true),HomeChip("短视频图集解析", true),HomeChip("视频提取音频"),HomeChip("视频去除音频"))
        val zChip = findViewById<ChipGroup>(R.id.zChip)
        zChip.removeAllViews()
        for (i in mList2) {
            val chip:Chip = layoutInflater.inflate(R.layout.item_view_chip,zChip,false) as Chip
            chip.text = i.name
            chip.setOnClickListener{ chipClick(i.name) }
            chip.setChipBackgroundColorResource(if (i.pay) R.color.green_100 else R.color.white_100)
            chip.setTextColor(getColor(if (i.pay) R.color.green_500 else R.color.black_200))
            zChip.addView(chip)
        }
        // Four of these labels share one activity in chipClick and differ only by the "type"
        // extra.
        val mList3 = listOf(HomeChip("人脸年龄变化", true),HomeChip("人脸性别转换", true),HomeChip("黑白图片上色", true),HomeChip("图像转素描"),HomeChip("图像像素化"),HomeChip("图像转LowPoly"),HomeChip("图像转黑白"))
        val xChip = findViewById<ChipGroup>(R.id.xChip)
        xChip.removeAllViews()
        for (i in mList3) {
            val chip:Chip = layoutInflater.inflate(R.layout.item_view_chip,xChip,false) as Chip
            chip.text = i.name
            chip.setOnClickListener{ chipClick(i.name) }
            chip.setChipBackgroundColorResource(if (i.pay) R.color.green_100 else R.color.white_100)
            chip.setTextColor(getColor(if (i.pay) R.color.green_500 else R.color.black_200))
            xChip.addView(chip)
        }
        val mList4 = listOf(HomeChip("图片压缩"))
        val qChip = findViewById<ChipGroup>(R.id.qChip)
        qChip.removeAllViews()
        for (i in mList4) {
            val chip:Chip = layoutInflater.inflate(R.layout.item_view_chip,qChip,false) as Chip
            chip.text = i.name
            chip.setOnClickListener{ chipClick(i.name) }
            chip.setChipBackgroundColorResource(if (i.pay) R.color.green_100 else R.color.white_100)
            chip.setTextColor(getColor(if (i.pay) R.color.green_500 else R.color.black_200))
            qChip.addView(chip)
        }
    }

    /**
     * Labels that share a screen pass the label itself as the "type" extra so one activity can
     * handle each variant. A label with no matching branch does nothing.
     */
    private fun chipClick(name:String){
        when (name) {
            "chatBot" -> startActivity(Intent(this,ChatAiBot::class.java))
            "智能对联" -> startActivity(Intent(this,Couplet::class.java))
            "垃圾分类查询" -> startActivity(Intent(this, LitterGet::class.java))
            "BMI计算" -> startActivity(Intent(this, Bmi::class.java))
            "图片压缩" -> startActivity(Intent(this, ImageCompress::class.java))
            "AI绘画" -> startActivity(Intent(this,ImageBdAi::class.java))
            "人像动漫化","人脸年龄变化" ->  startActivity(Intent(this, ImageToTx::class.java).putExtra("type",name))
            "人脸性别转换" -> startActivity(Intent(this, ImageTxSwap::class.java))
            "黑白图片上色" -> startActivity(Intent(this, ImageBdColorize::class.java))
            "图像转素描","图像像素化","图像转黑白","图像转LowPoly" -> startActivity(Intent(this, ImageToLocal::class.java).putExtra("type",name))
            "短视频解析" -> startActivity(Intent(this, ShortToVideo::class.java))
            "短视频图集解析" -> startActivity(Intent(this, ShortToImage::class.java))
            "视频提取音频","视频去除音频" -> startActivity(Intent(this, VideoToAudio::class.java).putExtra("type",name))
        }
    }

    // Back key sends the app to the home screen instead of closing this activity
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key is intercepted. Every other key goes to the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK){
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            false
        }else super.onKeyDown(keyCode, event)
    }
}
