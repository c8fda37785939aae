/*
 * Lets the user pick an image, compresses it with Luban into a fixed folder on shared storage, and
 * shows the saved path and how much smaller it got. The picker result goes through an
 * activity-result launcher back into the current FileSelector, whose callback writes the first
 * chosen path into a text view. The compress button reads the path back from that same view, so
 * the view's text is the state shared between selection and compression. lastPath holds the last
 * compressed source, so the same image is not compressed twice in a row.
 */
package com.tu.xing.ui

import ando.file.core.FileSizeUtils
import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector
import ando.file.selector.FileType
import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.io.File
import java.util.Locale
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class ImageCompress : AppCompatActivity() {
    /**
     * Rebuilt on each tap of the select card and stays null until the first tap; the launcher
     * below forwards results to whichever selector is current.
     */
    private var mFileSelector: FileSelector? = null
    /**
     * Set only after a successful compression, so a failed attempt on the same path can be
     * retried.
     */
    var lastPath = ""
    /**
     * Registered as a field initializer because AndroidX requires registration before the activity
     * starts; the 1 passed on must match setRequestCode(1).
     */
    private val mStartForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        mFileSelector?.obtainResult(
            1,
            result.resultCode,
            result.data
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_compress)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true).init()

        TopBar(layoutInflater, findViewById(R.id.ImgComTop), "图片压缩", false, 0) {
            if (it == 1) {
                finish()
            }
        }

        findViewById<MaterialCardView>(R.id.ImgComFileSel).setOnClickListener {
            // Multi-select is enabled but only the first result is used; the filter drops
            // non-images, null or blank paths, and GIFs.
            mFileSelector = FileSelector.with(this, mStartForResult)
                .setRequestCode(1)
                .setMultiSelect()
                .setExtraMimeTypes("image/*")
                .filter { fileType, uri ->
                    fileType == FileType.IMAGE && uri != null && !uri.path.isNullOrBlank() && !FileUtils.isGif(
                        uri
                    )
                }
                .callback(object : FileSelectCallBack {
                    override fun onSuccess(results: MutableList<FileSelectResult>?) {
                        // An empty or null result leaves the previously shown path in place.
                        if (!results.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.ImgComFileSelTxt).text =
                                results[0].filePath
                        }
                    }

                    // Selection errors are ignored, so the text view keeps its earlier value.
                    override fun onError(e: Throwable?) {}
                })
                .choose()
        }

        findViewById<MaterialButton>(R.id.ImgComCopy).setOnClickListener {
            ToolsUtil.copy(this, findViewById<TextView>(R.id.ImgComTxt).text.toString())
            ToolsUtil.prompt(this, "已复制保存路径")
        }

        findViewById<MaterialButton>(R.id.ImgComSend).setOnClickListener {
            ShareUtil(this, "图片压缩").init(findViewById<TextView>(R.id.ImgComTxt).text.toString())
        }

        findViewById<MaterialButton>(R.id.ImgComTo).setOnClickListener {
            val path = findViewById<TextView>(R.id.ImgComFileSelTxt).text.toString()
            // "Nothing selected" is detected only by this exact string, so the check works only
            // while the view starts out holding it.
            if (path == "未选择文件") {
                ToolsUtil.prompt(this, "请选择文件")
            } else if (lastPath == path) {
                ToolsUtil.prompt(this, "该图片已压缩")
            } else {
                // The target folder is created first so Luban has somewhere to write.
                FileUtils.createDirectory("/storage/emulated/0/途星/图片压缩/")
                Luban.with(this).load(path)
                    .setTargetDir("/storage/emulated/0/途星/图片压缩/")
                    .ignoreBy(20)
                    .filter { path ->
                        !(TextUtils.isEmpty(path) || path.lowercase(Locale.ROOT).endsWith(".gif"))
                    }
                    .setCompressListener(object : OnCompressListener {
                        override fun onStart() { }
                        override fun onSuccess(file: File?) {
                            // The listener may run off the main thread, so all view updates are
                            // posted to the UI thread.
                            runOnUiThread {
                                if (file != null) {
                                    lastPath = path
                                    findViewById<LinearLayout>(R.id.ImgComTools).visibility =
                                        View.VISIBLE
                                    findViewById<TextView>(R.id.ImgComTxt).text =
                                        file.path
                                    val beforeSize = FileSizeUtils.calculateFileOrDirSize(path)
                                    val afterSize =
                                        FileSizeUtils.calculateFileOrDirSize(file.path)
                                    // Max minus min gives the absolute difference, for example 500
                                    // KB before and 120 KB after gives 380 KB, shown as "-380 KB".
                                    // If the output is larger, the text still shows a minus sign.
                                    val maxValue = beforeSize.coerceAtLeast(afterSize)
                                    val minValue = afterSize.coerceAtMost(beforeSize)
                                    val size = FileSizeUtils.formatFileSize(maxValue - minValue)
                                    findViewById<TextView>(R.id.ImgComTxt1).text =
                                        "-$size"
                                    ToolsUtil.upDateMedia(file.path, this@ImageCompress)
                                } else {
                                    ToolsUtil.prompt(this@ImageCompress, "压缩失败")
                                }
                            }
                        }

                        // lastPath is untouched on error, so pressing compress again retries the
                        // same image.
                        override fun onError(e: Throwable?) {
                            runOnUiThread {
                                ToolsUtil.prompt(this@ImageCompress, "压缩失败")
                            }
                        }
                    }).launch()
            }
        }
    }
}
