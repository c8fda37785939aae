/*
 * Screen that converts one chosen image according to the "type" intent extra and then lets the
 * user save or share the result. The file selector writes the chosen path into the
 * ImgLocFileSelTxt TextView, and the convert button reads it back from there. The convert button
 * decodes that file and runs the matching filter on a background thread: LowPoly using the
 * radio-group quality, pixelation using the slider block size, sketch, or greyscale for any other
 * type. The result is stored in mBitmap and shown on the UI thread. The save and share buttons
 * only act once mBitmap is non-null, so a conversion must come first.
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
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.Slider
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.util.image.Utils
import com.tu.xing.util.sumiao.SecondSketchFilter
import com.tu.xing.views.TopBar
import com.zebrostudio.rxlowpoly.Quality
import com.zebrostudio.rxlowpoly.RxLowpoly

class ImageToLocal : AppCompatActivity() {

    private var filePath: String? = null
    private var mBitmap:Bitmap?=null
    private var mFileSelector: FileSelector? = null
    /**
     * Replaced in onCreate by the intent extra; the value also picks the filter, the title, the
     * visible controls and the save folder.
     */
    private var type = "图像转素描"
    private var lastPath = ""
    /**
     * Block size passed to Utils.getBlockBitmap for pixelation; it stays 15 until the slider is
     * moved.
     */
    private var sliderPro = 15
    private var isSlider = true
    /**
     * LowPoly quality read when a conversion starts; it stays LOW until a different radio button
     * is checked.
     */
    private var lowPolyQuality = Quality.LOW
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Request code 1 matches setRequestCode(1) below, so the selector
     * routes the picked result to its callback.
     */
    private val mStartForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            mFileSelector?.obtainResult(
                1,
                result.resultCode,
                result.data
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_to_local)
        // A missing extra makes getStringExtra return null, and null.toString() yields "null", so
        // such a screen falls through to the greyscale branch when converting.
        type = (intent.getStringExtra("type")).toString()
        if (type == "图像像素化") findViewById<MaterialCardView>(R.id.ImgLocSliderLay).visibility =
            View.VISIBLE //如果是像素化，滑动块就可见
        if (type == "图像转LowPoly") findViewById<HorizontalScrollView>(R.id.radioGroupLay).visibility =View.VISIBLE
        //沉浸式状态栏
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)     //状态栏颜色
            .navigationBarColor(R.color.white)    //底部导航栏颜色
            .autoDarkModeEnable(true)
            .init()
        //添加标题栏
        TopBar(this.layoutInflater,findViewById(R.id.ImgLocTop),type){
            // Only callback code 1 is handled, and it closes the screen.
            if(it==1) finish()
        }

        // The float slider value is truncated, so 15.7 becomes block size 15.
        findViewById<Slider>(R.id.ImgLocSlider).addOnChangeListener { _, value, _ ->
            sliderPro = value.toInt()
            isSlider =true
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            val mQuality = when (checkedId) {
                R.id.radio_button_1 -> Quality.VERY_LOW
                R.id.radio_button_2 -> Quality.LOW
                R.id.radio_button_3 -> Quality.MEDIUM
                R.id.radio_button_4 -> Quality.HIGH
                else -> Quality.VERY_HIGH
            }
            // Re-checking the same quality leaves state untouched, so only a real change sets
            // isSlider.
            if (mQuality!= lowPolyQuality){
                lowPolyQuality = mQuality
                isSlider =true
            }
        }

        //选择文件
        findViewById<MaterialCardView>(R.id.ImgLocFileSel).setOnClickListener {
            mFileSelector =
                FileSelector.with(this, mStartForResult)
                    .setRequestCode(1)
                    .setMultiSelect() //设置可以多选，若不设置不能多选
                    .setExtraMimeTypes("image/*") //扩展类型，例如 "video/*"
                    .filter(object : FileSelectCondition {
                        // Keeps only image entries with a non-blank URI path that are not GIFs,
                        // e.g. a .png passes and a .gif is rejected. Video and audio entries keep
                        // false, so they are never accepted.
                        override fun accept(fileType: IFileType, uri: Uri?): Boolean {
                            var isContains = false
                            //根据fileType和uri过滤自己想要的文件
                            when (fileType) {
                                FileType.IMAGE -> {
                                    //过滤图片,路径不为空并且不是.gif文件
                                    if (uri != null && !uri.path.isNullOrBlank() && !FileUtils.isGif(
                                            uri
                                        )
                                    ) {
                                        isContains = true
                                    }
                                }

                                FileType.VIDEO -> {}
                                FileType.AUDIO -> {}
                            }
                            return isContains
                        }
                    })
                    .callback(object : FileSelectCallBack {
                        // Even with multi-select on, only the first result is used, and its path
                        // becomes the TextView text that the convert button reads.
                        override fun onSuccess(results: MutableList<FileSelectResult>?) {
                            if (!results.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.ImgLocFileSelTxt).text =results[0].filePath
                            }
                        }

                        override fun onError(e: Throwable?) {
                        }
                    })
                    .choose()
        }

        //下载
        findViewById<MaterialButton>(R.id.ImgLocDown).setOnClickListener {
            // Each conversion type saves into its own folder under shared storage.
            FileUtils.createDirectory("/storage/emulated/0/途星/$type/")
            // The extension comes from lastPath, the source of the last successful conversion, so
            // converting photo.png gives a name ending in ".png".
            filePath =
                "/storage/emulated/0/途星/${type}/" + "image - " + ToolsUtil.getChristen() + "." + FileUtils.getFileNameSuffix(
                    lastPath
                )
            // Saving needs a converted bitmap; otherwise the user is prompted to convert first.
            if(mBitmap!=null){
                FileUtils.write2File(mBitmap!!, filePath!!, true)
                ToolsUtil.upDateMedia(filePath!!, this)//通知刷新媒体
                ToolsUtil.prompt(this,"图片已保存至相册")
            }else ToolsUtil.prompt(this,"请先转换图像")
        }
        //分享
        findViewById<MaterialButton>(R.id.ImgLocSend).setOnClickListener {
            // Sharing has the same precondition as saving: a converted bitmap must exist.
            if(mBitmap!=null) ShareUtil(this,type).init(mBitmap!!)
            else ToolsUtil.prompt(this,"请先转换图像")
        }

        //转换
        findViewById<MaterialButton>(R.id.ImgLocTo).setOnClickListener {
            val path = findViewById<TextView>(R.id.ImgLocFileSelTxt).text.toString()
            // The placeholder text means no file has been picked yet, because the path is read
            // from the label rather than from a field.
            if (path == "未选择文件") {
                ToolsUtil.prompt(this, "请选择文件")
            } else {
                val mImageView = findViewById<ImageView>(R.id.ImgLocSrc)
                try {
                    // Runs on the UI thread before the worker starts; a file that cannot be
                    // decoded gives a null bitmap, and the filter inside the worker then fails
                    // into its catch.
                    val sourceBitmap = BitmapFactory.decodeFile(path)
                    if (type == "图像转LowPoly") {
                        // LowPoly generation runs off the main thread, and every view update goes
                        // back through runOnUiThread.
                        Thread {
                            try {
                                val rxLowpoly = RxLowpoly.with(this)
                                // Quality is read when the worker runs, so a change made before
                                // clicking convert applies to this run.
                                mBitmap = rxLowpoly.input(sourceBitmap).quality(lowPolyQuality).generate()
                                runOnUiThread {
                                    mImageView.setImageBitmap(mBitmap)
                                    findViewById<LinearLayout>(R.id.ImgLocTools).visibility =
                                        View.VISIBLE

                                    // lastPath keeps the source path so a later save reuses its file
                                    // extension.
                                    lastPath = path
                                    filePath = null
                                }
                            } catch (e: java.lang.Exception) {
                                runOnUiThread {
                                    ToolsUtil.prompt(this, "转换失败")
                                }
                            }
                        }.start()
                    }else {
                        Thread {
                            try {
                                // Chooses the filter by type; any type other than the sketch and
                                // pixelation strings, including "null", gives greyscale.
                                mBitmap = when (type) {
                                    "图像转素描" -> {
                                        SecondSketchFilter().getSimpleSketch(sourceBitmap)
                                    }

                                    "图像像素化" -> {
                                        // Uses the block size as it stands at conversion time.
                                        Utils.getBlockBitmap(sourceBitmap, sliderPro)
                                    }

                                    else -> {
                                        Utils.convertGreyImg(sourceBitmap)
                                    }
                                }
                                runOnUiThread {
                                    mImageView.setImageBitmap(mBitmap)
                                    findViewById<LinearLayout>(R.id.ImgLocTools).visibility = View.VISIBLE
                                    // A new source path replaces lastPath, so a later save takes
                                    // this file's extension.
                                    if (lastPath!=path){
                                        lastPath = path
                                        filePath =null
                                    }
                                    // Clears the flag set by a slider or quality change once a
                                    // conversion has finished.
                                    if (isSlider) {
                                        isSlider = false
                                        filePath =null
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                // Filter failures inside the worker are reported on the UI thread
                                // because prompts touch views.
                                runOnUiThread {
                                    ToolsUtil.prompt(this, "转换失败")
                                }
                            }
                        }.start()
                    }
                } catch (e: java.lang.Exception) {
                    // Only catches failures thrown before a worker starts; failures inside the
                    // threads are handled by their own catch blocks.
                    ToolsUtil.prompt(this, "转换失败")
                }
            }
        }
    }
}
