/*
 * Collects a style, a resolution and a text prompt, submits them as a form POST, and opens
 * ImageBdAiImg with the task id the server returns. onCreate builds one chip per option in two
 * ChipGroups. Each chip's click listener writes its label into the matching field, so both fields
 * stay null until a chip is tapped. The confirm button checks style, then resolution, then login,
 * then the prompt text. Only after all pass does it show a progress layout and start a worker
 * thread, whose reply is parsed on the UI thread into ImageGenBean and branched on its code.
 */
package com.tu.xing.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ImageGenBean
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class ImageBdAi : AppCompatActivity() {

    /**
     * Label of the last tapped resolution chip; while it is null the confirm button refuses to
     * submit.
     */
    private var resolution : String? = null

    /**
     * Label of the last tapped style chip; null until a chip is tapped, which blocks submission.
     */
    private var style : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_bd_ai)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        TopBar(
            layoutInflater,
            findViewById(R.id.ImgBdAiTop),
            "AI绘画", false
        ) {
            // The TopBar callback receives an int, and only the value 1 closes the activity.
            if (it == 1) finish()
        }
        // This local list shadows the style field; each label is sent unchanged as the style form
        // value, so editing a label changes what the server receives.
        val style = arrayListOf("探索无限", "古风", "二次元", "写实风格", "浮世绘", "low poly", "未来主义", "像素风格", "概念艺术", "赛博朋克", "洛丽塔风格", "巴洛克风格", "超现实主义", "水彩画", "蒸汽波艺术", "油画", "卡通画")
        val styleChip = findViewById<ChipGroup>(R.id.ImgBdAiStyle)
        for (i in style) {
            val chip = layoutInflater.inflate(R.layout.item_view_chip_filter, styleChip, false) as Chip
            chip.text = i
            chip.setOnClickListener {
                // this.style targets the field, not the local list of the same name.
                this.style = i
            }
            styleChip.addView(chip)
        }
        // Labels double as request values, e.g. tapping the second chip sets this.resolution to
        // "1024*1536".
        val resolution = arrayListOf("1024*1024", "1024*1536", "1536*1024")
        val resolutionChip = findViewById<ChipGroup>(R.id.ImgBdAiRes)
        for (i in resolution) {
            val chip = layoutInflater.inflate(R.layout.item_view_chip_filter, resolutionChip, false) as Chip
            chip.text = i
            chip.setOnClickListener {
                this.resolution = i
            }
            resolutionChip.addView(chip)
        }
        //确定
        findViewById<MaterialButton>(R.id.ImgBdAiBot).setOnClickListener {
            // The checks run in a fixed order: style, resolution, login, then text. Only the first
            // failing check shows its message.
            if (this.style != null) {
                if (this.resolution != null) {
                    if (ToolsUtil.isLogin()) {
                        val ImgBdAiEdit = findViewById<TextInputEditText>(R.id.ImgBdAiEdit)
                        val ImgBdAiLay = findViewById<TextInputLayout>(R.id.ImgBdAiLay)
                        // TextUtils.isEmpty is true only for zero length, so a prompt made only of
                        // spaces still passes.
                        if (TextUtils.isEmpty(ImgBdAiEdit.text.toString())) {
                            ImgBdAiLay.error = "请输入创作内容"
                            ImgBdAiLay.isErrorEnabled = true
                        } else {
                            // Clears any error left from an earlier empty submission.
                            ImgBdAiLay.isErrorEnabled = false
                            val ImgBdAiPro = findViewById<LinearLayout>(R.id.ImgBdAiPro)
                            // The progress layout is hidden again in every outcome below.
                            ImgBdAiPro.visibility = View.VISIBLE
                            // OkHttp's execute blocks, so the request runs on a new thread.
                            // Parsing and most view changes go back through runOnUiThread.
                            Thread {
                                val client = OkHttpClient()
                                // The body carries text, style and resolution, while the
                                // credentials travel in the query string.
                                val requestBody: RequestBody = FormBody.Builder()
                                    .add("text", ImgBdAiEdit.text.toString())
                                    .add("style", this.style.toString())
                                    .add("resolution", this.resolution.toString())
                                    .build()
                                // The URL appends txtImg plus user and pass to Api.ImgBdAi.
                                // Uri.encode escapes characters such as & or = so they cannot
                                // split the query.
                                val request: Request = Request.Builder()
                                    .url("${Api.ImgBdAi}txtImg&user=${Uri.encode(ToolsUtil.getUser())}&pass=${Uri.encode(ToolsUtil.getPass())}")
                                    .post(requestBody).build()
                                try {
                                    val call = client.newCall(request)
                                    val response = call.execute()
                                    // If the body is null, Gson returns null for the null string,
                                    // genBean.code then throws, and the inner catch reports a
                                    // parse failure.
                                    val result = response.body?.string()
                                    runOnUiThread {
                                        try {
                                            val genBean = Gson().fromJson(result, ImageGenBean::class.java)
                                            ImgBdAiPro.visibility = View.GONE
                                            // Only code 200 leads to the result screen. Codes 300
                                            // and 400 pass the server message to ToolsUtil.jump
                                            // and jump2. Code 100 clears the stored login before
                                            // showing the message, and any other code only shows
                                            // it.
                                            when (genBean.code) {
                                                "200" -> {
                                                    ToolsUtil.prompt(this, genBean.msg)
                                                    Log.e("ai绘画", genBean.taskId)
                                                    // After 1000 ms, starts ImageBdAiImg with the taskId
                                                    // extra that screen reads to poll for the image.
                                                    Handler(Looper.getMainLooper()).postDelayed({
                                                        val i = Intent(this, ImageBdAiImg::class.java)
                                                        i.putExtra("taskId", genBean.taskId)
                                                        this.startActivity(i)
                                                    }, 1000L)
                                                }
                                                "300" -> {
                                                    ToolsUtil.jump(this, genBean.msg)
                                                }
                                                "400" -> {
                                                    ToolsUtil.jump2(this, genBean.msg)
                                                }
                                                "100" -> {
                                                    ToolsUtil.removeLogin()
                                                    ToolsUtil.prompt(this, genBean.msg)
                                                }
                                                else -> ToolsUtil.prompt(this, genBean.msg)
                                            }
                                        } catch (e: Exception) {
                                            // Reached when the JSON cannot be parsed into
                                            // ImageGenBean or the result is null.
                                            ToolsUtil.prompt(this, "解析数据失败")
                                            runOnUiThread {
                                                ImgBdAiPro.visibility = View.GONE
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Reached when execute or reading the body throws, for example
                                    // when there is no connection.
                                    ToolsUtil.prompt(this, "请求失败")
                                    runOnUiThread {
                                        ImgBdAiPro.visibility = View.GONE
                                    }
                                }
                            }.start()
                        }
                    } else {
                        ToolsUtil.jump(this, "请先登录")
                    }
                } else {
                    ToolsUtil.prompt(this, "请选择图片尺寸大小")
                }
            } else {
                ToolsUtil.prompt(this, "请选择风格类型")
            }
        }
    }
}
