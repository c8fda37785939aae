/*
 * Lets the user pick an image, send it base64-encoded with a gender choice to a remote endpoint,
 * and then view, save or share the image that comes back. The file selector writes the chosen path
 * into a text view, and the convert button later reads that same text back as the file path. The
 * request runs on a worker thread, and its response is parsed on the UI thread into mBitmap, which
 * the save and share buttons require. isCurl blocks a second request while one is outstanding and
 * is reset by the response handler, the request-failure handler and the encoding-failure handler.
 */
package com.tu.xing.ui

import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectCondition
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector
import ando.file.selector.FileType
import ando.file.selector.IFileType

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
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

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.net.URLEncoder

class ImageTxSwap : AppCompatActivity() {
    /**
     * Holds the decoded result image; it stays null until a "200" response, and the save and share
     * buttons refuse to act while it is null.
     */
    private var mBitmap: Bitmap? = null

    private var mFileSelector: FileSelector? = null

    /**
     * Forwards the picker result to the current selector under request code 1, matching
     * setRequestCode(1); if no selection was ever started, mFileSelector is null and the result is
     * dropped.
     */
    private val mStartForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        mFileSelector?.obtainResult(1, result.resultCode, result.data)
    }

    /**
     * True from the moment a conversion starts until its response or failure is handled on the UI
     * thread.
     */
    private var isCurl = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_tx_swap)

        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()

        val topBar = findViewById<LinearLayout>(R.id.ImgTxSwTop)
        // The callback value 1 closes the screen, and any other value opens the help dialog.
        TopBar(layoutInflater, topBar, "人脸性别转换", true){
            if (it == 1) {
                finish()
            } else {
                MaterialAlertDialogBuilder(this)
                    .setTitle("人脸性别转换")
                    .setMessage("上传一张人脸图片，基于人脸编辑与生成算法，生成一张人脸性别转换的图片。男变女可实现美颜、淡妆、加刘海和长发的效果；女变男可实现加胡须、变短发的效果。\n\nbase64编码后大小不可超过5M(参考：原图大约为4M以内)，支持PNG、JPG、JPEG、BMP格式。\n\nps：本站不会记录任何原图信息，服务技术由腾讯云提供。")
                    .setPositiveButton("确定", null)
                    .show()
            }
        }

        findViewById<MaterialCardView>(R.id.ImgTxSwFileSel).setOnClickListener {
            // Each tap builds a fresh selector and replaces the previous one, so mStartForResult
            // always reports to the most recent selector.
            mFileSelector = FileSelector.with(this, mStartForResult)
                .setRequestCode(1)
                .setMultiSelect()
                .setExtraMimeTypes("image/*")
                .filter(object : FileSelectCondition {
                    override fun accept(fileType: IFileType, uri: Uri?): Boolean {
                        return when (fileType) {
                            FileType.IMAGE -> {
                                // Accepts only images whose URI has a non-blank path and that are
                                // not GIFs; every other file type is rejected.
                                uri?.path != null
                                        && !uri.path!!.isBlank()
                                        && !FileUtils.isGif(uri)
                            }
                            FileType.AUDIO -> {
                                false
                            }
                            FileType.VIDEO -> {
                                false
                            }
                            else -> {
                                false
                            }
                        }
                    }
                })
                .callback(object : FileSelectCallBack {
                    override fun onSuccess(results: List<FileSelectResult>?) {
                        if (!results.isNullOrEmpty()) {
                            // Only the first result is used even though multi-select is on; the
                            // size must be strictly below 4194304 bytes (4 MiB), and an oversized
                            // file leaves the previously shown path unchanged.
                            if (results[0].fileSize < 4194304) {
                                findViewById<TextView>(R.id.ImgTxSwFileSelTxt).text = results[0].filePath
                            } else {
                                ToolsUtil.prompt(this@ImageTxSwap, "图片文件过大")
                            }
                        }
                    }

                    // Selection errors are ignored, so the previous selection stays in place.
                    override fun onError(e: Throwable?) {

                    }
                })
                .choose()
        }

        findViewById<MaterialButton>(R.id.ImgTxSwDown).setOnClickListener {
            FileUtils.createDirectory("/storage/emulated/0/途星/人脸性别转换/")
            // The file name embeds ToolsUtil.getDate(), so saves that return the same value write
            // to the same path.
            val path = "/storage/emulated/0/途星/人脸性别转换/image - ${ToolsUtil.getDate()}.jpeg"
            if (mBitmap != null) {
                FileUtils.write2File(mBitmap!!, path, true)
                ToolsUtil.upDateMedia(path, this)
                ToolsUtil.prompt(this, "图片已保存至相册")
            } else {
                ToolsUtil.prompt(this, "请先转换图像")
            }
        }

        findViewById<MaterialButton>(R.id.ImgTxSwSend).setOnClickListener {
            if (mBitmap != null) {
                ShareUtil(this, "人脸性别转换").init(mBitmap!!)
            } else {
                ToolsUtil.prompt(this, "请先转换图像")
            }
        }

        findViewById<MaterialButton>(R.id.ImgTxSwTo).setOnClickListener {
            val fileTxt = findViewById<TextView>(R.id.ImgTxSwFileSelTxt)
            val pro = findViewById<LinearLayout>(R.id.ImgTxSwPro)
            val pFile = fileTxt.text.toString()

            // The text view doubles as selection state, so this literal must match the view's
            // initial text and the reset text written below.
            if (pFile == "未选择文件") {
                ToolsUtil.prompt(this, "请选择文件")
                return@setOnClickListener
            }

            val file = File(pFile)
            if (!file.exists()) {
                ToolsUtil.prompt(this, "文件不存在")
                // The stale path is cleared so the next tap asks for a new selection.
                fileTxt.text = "未选择文件"
                return@setOnClickListener
            }

            if (!ToolsUtil.isLogin()) {
                ToolsUtil.jump(this, "请先登录")
                return@setOnClickListener
            }

            // This check comes after validation and login, so a rejected tap never sets the flag.
            if (isCurl) {
                ToolsUtil.prompt(this, "操作过快")
                return@setOnClickListener
            }

            // The progress view and the flag are set before encoding; if encoding throws, the
            // outer catch undoes both.
            pro.visibility = View.VISIBLE
            isCurl = true

            try {
                // The whole file is read and encoded on the UI thread before the worker starts,
                // and only the resulting string goes into the request.
                val base64 = Base64Util.encode(
                    FileUtil.readFileByBytes(
                        file.path
                    )
                )

                // "0" when the first radio button is checked, otherwise "1"
                val group = findViewById<RadioGroup>(R.id.radioGroup)
                // A checkedRadioButtonId of -1, meaning nothing is checked, also falls into the
                // else branch and sends "1".
                val radio = when (group.checkedRadioButtonId) {
                    R.id.radio_button_1 -> {
                        "0"
                    }
                    else -> {
                        "1"
                    }
                }

                val thread = Thread {
                    val client = OkHttpClient()

                    val requestBody: RequestBody = FormBody.Builder()
                        .add("image", base64)
                        .add("gender", radio)
                        .build()

                    // The credentials are URL-encoded and appended straight onto Api.ImgTxSwap, so
                    // that constant must already end where a query parameter can follow.
                    val request = Request.Builder()
                        .url(Api.ImgTxSwap + "user=" + URLEncoder.encode(ToolsUtil.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(ToolsUtil.getPass(), "UTF-8"))
                        .post(requestBody)
                        .build()

                    try {
                        // execute() blocks this worker thread. The HTTP status is not inspected;
                        // whatever body arrives goes to the parser, and a missing body gives res =
                        // null.
                        val body = client.newCall(request).execute().body
                        val res = body?.string()
                        // View updates and the flag reset are posted to the main thread.
                        runOnUiThread {
                            pro.visibility = View.GONE
                                isCurl = false
                                try {
                                    val gson = Gson()
                                    // If res is null, Gson returns null, so the json.code access
                                    // throws and the catch below shows the failure prompt.
                                    val json = gson.fromJson(res, ImageGenBean::class.java)
                                    // "100" clears the stored login, "200" shows the result, "300"
                                    // and "400" pass msg to jump and jump2, and any other code
                                    // just shows msg.
                                    when (json.code) {
                                        "100" -> {
                                            ToolsUtil.removeLogin()
                                            ToolsUtil.prompt(this, json.msg)
                                        }
                                        "200" -> {
                                            findViewById<LinearLayout>(R.id.ImgTxSwTools).visibility = View.VISIBLE
                                            // The !! throws if the response has no image, and that
                                            // case ends in the "生成失败" prompt below.
                                            mBitmap = ImageToBase64.base64ToBitmap(json.image!!)
                                            findViewById<ImageView>(R.id.ImgTxSwSrc).setImageBitmap(mBitmap)
                                            ToolsUtil.prompt(this, json.msg)
                                        }
                                        "300" -> {
                                            ToolsUtil.jump(this, json.msg)
                                        }
                                        "400" -> {
                                            ToolsUtil.jump2(this, json.msg)
                                        }
                                        else -> {
                                            ToolsUtil.prompt(this, json.msg)
                                        }
                                    }
                                } catch (e: Exception) {
                                    ToolsUtil.prompt(this, "生成失败,$e")
                                }
                        }
                    } catch (e: Exception) {
                        // Reached when the call or reading the body throws, such as on a network
                        // error; no response is parsed.
                        runOnUiThread {
                            isCurl = false
                            pro.visibility = View.GONE
                            ToolsUtil.prompt(this, "请求失败")
                        }
                    }
                }

                thread.start()
            } catch (e: Exception) {
                isCurl = false
                pro.visibility = View.GONE
                ToolsUtil.prompt(this, "图片转换base64编码失败")
            }
        }
    }
}
