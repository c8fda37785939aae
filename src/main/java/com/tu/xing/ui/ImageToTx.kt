/*
 * Lets the user pick a local image, upload it base64-encoded together with an age value to one of
 * two endpoints chosen by the "type" intent extra, and then show, save or share the returned
 * image. The file chooser writes the chosen path into a label. The convert button reads the path
 * back from that label, encodes the file, posts it on a worker thread and handles the parsed
 * ImageGenBean on the UI thread, storing the decoded result in mBitmap. The save and share buttons
 * work only once mBitmap is set. The isCurl flag blocks overlapping requests and is cleared on
 * each completion path.
 */
package com.tu.xing.ui

import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectCondition
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector
import ando.file.selector.FileType
import ando.file.selector.IFileType

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.Api
import com.tu.xing.R
import com.tu.xing.bean.ImageGenBean
import com.tu.xing.util.Base64Util
import com.tu.xing.util.FileUtil
import com.tu.xing.util.ImageToBase64
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar

import java.io.File
import java.net.URLEncoder

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageToTx : AppCompatActivity() {
    /**
     * True while a conversion request is in flight. It is set before the worker starts and cleared
     * on the UI thread after a response, a network failure or an encoding failure.
     */
    private var isCurl = false
    /**
     * Target path for the save button, rebuilt on each save press and reset to null after a
     * successful conversion.
     */
    private var filePath: String? = null
    private var mFileSelector: FileSelector? = null
    /**
     * Last image decoded from a "200" response. It stays null until then, and both save and share
     * check it first.
     */
    private var mBitmap: Bitmap? = null
    /**
     * Overwritten in onCreate from the intent. It picks the dialog text, the slider visibility,
     * the endpoint and the save folder.
     */
    private var type =  "人像动漫化"

    /**
     * Registered as a field initializer so registration happens before the activity starts. It
     * forwards the result with request code 1, matching setRequestCode(1), to whichever selector
     * was built last; with none built, the result is dropped.
     */
    private val mStartForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            mFileSelector?.obtainResult(
                1,
                it.resultCode,
                it.data
            )
        }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_to_tx)
        // Any value other than the two names compared below falls into the else branches: the
        // aging dialog text, a hidden slider and the ImgToCa endpoint.
        type = intent.getStringExtra("type").toString()
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white)
            .navigationBarColor(R.color.white).autoDarkModeEnable(true).init()
        // The TopBar callback closes the activity when it receives 1 and shows the mode's info
        // dialog for any other value.
        TopBar(layoutInflater,findViewById(R.id.ImgTxTop),type,true){if(it==1){finish()}else{
            MaterialAlertDialogBuilder(this)
                .setTitle(type)
                .setMessage((if(type=="人像动漫化"){"上传一张人脸照片，生成个性化的二次元动漫形象。"}else{"上传一张人脸图片，基于人脸编辑与生成算法，生成一张人脸变老或变年轻的图片。"})+"\n\nbase64编码后大小不可超过5M(参考：原图大约为4M以内)，支持PNG、JPG、JPEG、BMP格式。\n\nps：本站不会记录任何原图信息，服务技术由腾讯云提供。")
                .setPositiveButton("确定", null)
                .show()
        } }
        // Only the aging mode shows the slider, but its value is read and sent in both modes.
        if(type=="人脸年龄变化"){
            findViewById<MaterialCardView>(R.id.ImgTxSliderLay).visibility = View.VISIBLE
        }
        findViewById<MaterialCardView>(R.id.ImgTxFileSel).setOnClickListener {
            // A new selector is built on each tap and replaces the one the result launcher
            // forwards to.
            mFileSelector = FileSelector
                .with(this, mStartForResult)
                .setRequestCode(1)
                .setMultiSelect()
                .setExtraMimeTypes("image/*")
                .filter(object : FileSelectCondition {
                    // Only non-GIF images with a readable path are accepted
                    override fun accept(fileType: IFileType, uri: Uri?): Boolean {
                        return when (fileType) {
                            FileType.IMAGE -> !(uri == null || uri.path.isNullOrBlank()) && !FileUtils.isGif(
                                uri
                            )
                            FileType.VIDEO -> false
                            FileType.AUDIO -> false
                            else -> false
                        }
                    }
                })
                .callback(object : FileSelectCallBack {
                    // Only the first result is used. The limit is 4 × 1024 × 1024 = 4,194,304
                    // bytes; a larger file leaves the label's previous text in place.
                    override fun onSuccess(results: List<FileSelectResult>?) {
                        if(results!==null&&results.isNotEmpty()){
                            if(results[0].fileSize<(4*1024*1024)){
                                findViewById<TextView>(R.id.ImgTxFileSelTxt).text =
                                    results[0].filePath}else{
                                ToolsUtil.prompt(this@ImageToTx,"图片文件过大")
                            }
                        }
                    }
                    override fun onError(e: Throwable?) {}
                }).choose()
        }
        // Keeps the label in step with the slider and shows the value as a whole number.
        findViewById<Slider>(R.id.ImgTxSlider).addOnChangeListener { _, value, _ ->
            findViewById<TextView>(R.id.ImgTxSliderTxt).text = "年龄 · ${value.toInt()}"
        }
        // Creates the per-type folder before checking mBitmap. The file name is built from
        // ToolsUtil.getDate(), so each press writes a fresh path.
        findViewById<MaterialButton>(R.id.ImgTxDown).setOnClickListener { v ->
            FileUtils.createDirectory("/storage/emulated/0/途星/"+type+"/")
            filePath = "/storage/emulated/0/途星/"+type+"/image - " + ToolsUtil.getDate() + ".jpeg"
            if(mBitmap!=null){
                FileUtils.write2File(mBitmap!!, filePath!!, true)
                ToolsUtil.upDateMedia(filePath!!,this@ImageToTx)
                ToolsUtil.prompt(this@ImageToTx, "图片已保存至相册")
            }else{
                ToolsUtil.prompt(this@ImageToTx, "请先转换图像")
            } }
        // Hands the current result image to ShareUtil together with the mode name.
        findViewById<MaterialButton>(R.id.ImgTxSend).setOnClickListener { v ->
            if(mBitmap!=null){ShareUtil(this@ImageToTx,type).init(mBitmap!!)}else{
                ToolsUtil.prompt(this@ImageToTx, "请先转换图像")
            } }
        // The label's text doubles as the selected path, and the placeholder string means nothing
        // has been chosen yet.
        findViewById<MaterialButton>(R.id.ImgTxTo).setOnClickListener {v ->
            val txt =  findViewById<TextView>(R.id.ImgTxFileSelTxt)
            val pro = findViewById<LinearLayout>(R.id.ImgTxPro)
            val url = txt.text.toString()
            if(url=="未选择文件"){
                ToolsUtil.prompt(this@ImageToTx,  "请选择文件")
            }else{
                val file = File(url)
                // If the file has gone since it was chosen, the label goes back to the placeholder
                // so the next press asks for a new pick.
                if(!file.exists()){
                    ToolsUtil.prompt(this@ImageToTx,  "文件不存在")
                    txt.text = "未选择文件"
                }else{
                    if(ToolsUtil.isLogin()){
                        // Ignores presses while a request is running, so a second tap cannot start
                        // a parallel upload.
                        if(isCurl){
                            ToolsUtil.prompt(this@ImageToTx, "操作过快")
                        } else {
                            pro.visibility = View.VISIBLE
                            isCurl=true
                            try {
                                // Reading and encoding happen on the UI thread before the worker
                                // starts. Any exception here, including from starting the thread,
                                // reaches the outer catch, which undoes the progress state.
                                val encodedImage = Base64Util.encode(FileUtil.readFileByBytes(file.path))
                                val age = findViewById<Slider>(R.id.ImgTxSlider).value.toInt()
                                // OkHttp's execute() blocks, so the call runs on its own thread,
                                // and every view change is posted back through runOnUiThread.
                                Thread {
                                val client = OkHttpClient()
                                val formBody = FormBody.Builder()
                                    .add("image", encodedImage)
                                    .add("age",age.toString())
                                    .build()
                                // The endpoint depends on the mode, and the user name and password
                                // are URL-encoded as UTF-8 in the query string.
                                val request = Request.Builder()
                                    .url("${if(type=="人像动漫化"){Api.ImgToFt} else {Api.ImgToCa}}user=${URLEncoder.encode(ToolsUtil.getUser(), "UTF-8")}&pass=${URLEncoder.encode(ToolsUtil.getPass(), "UTF-8")}")
                                    .post(formBody)
                                    .build()
                                try {
                                    client.newCall(request).execute().use { response ->
                                        val body = response.body?.string()
                                        // The progress view and flag are reset before parsing, so
                                        // a parse failure still leaves the button usable.
                                        this@ImageToTx.runOnUiThread {
                                            pro.visibility = View.GONE
                                            isCurl = false
                                            try {
                                                // Gson returns null for a null body, so json.code
                                                // then throws and the failure lands in the catch
                                                // below.
                                                val json = Gson().fromJson(body, ImageGenBean::class.java)
                                                // Only "200" shows the result image and its tools.
                                                // "100" also clears the stored login, "300" and
                                                // "400" go to ToolsUtil.jump and jump2 with the
                                                // server message, and any other code just shows that
                                                // message.
                                                when(json.code){
                                                    "200"->{
                                                        findViewById<LinearLayout>(R.id.ImgTxTools).visibility = View.VISIBLE
                                                        mBitmap = ImageToBase64.base64ToBitmap(json.image)
                                                        findViewById<ImageView>(R.id.ImgTxSrc).setImageBitmap(mBitmap)
                                                        // Clears the previous save target so no path stays
                                                        // tied to an older image.
                                                        filePath = null
                                                        ToolsUtil.prompt(this@ImageToTx,  json.msg)
                                                    }
                                                    "100" -> {ToolsUtil.removeLogin();ToolsUtil.prompt(this@ImageToTx, json.msg)}
                                                    "300" -> ToolsUtil.jump(this@ImageToTx, json.msg)
                                                    "400" -> ToolsUtil.jump2(this@ImageToTx, json.msg)
                                                    else -> ToolsUtil.prompt(this@ImageToTx, json.msg)
                                                }
                                            }catch (e:Exception) {
                                                // Appends the exception text to the failure prompt.
                                                ToolsUtil.prompt(this@ImageToTx, "生成失败,$e")
                                            }
                                        }
                                    }
                                }catch (e: Exception) {
                                    // Reached when the request throws, for example when there is
                                    // no connection. It resets the same state as the success path.
                                    this@ImageToTx.runOnUiThread {
                                        isCurl = false
                                        pro.visibility = View.GONE
                                        ToolsUtil.prompt(this@ImageToTx, "请求失败")
                                    }
                                }
                            }.start()
                            }catch (e: Exception){
                                // Encoding-stage failure: no request was sent, so the flag and
                                // progress view are reset here.
                                isCurl = false
                                pro.visibility = View.GONE
                                ToolsUtil.prompt(this@ImageToTx, "图片转换base64编码失败")
                            }
                        }
                    }else{
                        // Without a login, no upload is tried and the user is sent on through
                        // ToolsUtil.jump.
                        ToolsUtil.jump(this@ImageToTx,"请先登录")
                    }
                }
            } }
    }
}
