/*
 * Shows a shareable card built from an image path and a name passed in the intent. On a button
 * press it captures the card as a bitmap, saves it as a JPEG in an image folder under the app's
 * external files directory, and opens the system share flow for that file. If there is no external
 * directory or no share URI, it shows a prompt and stops before sharing.
 */
package com.tu.xing.ui

import ando.file.core.FileDirectory
import ando.file.core.FileOpener
import ando.file.core.FileUri
import ando.file.core.FileUtils
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.io.File

class Share : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // 沉浸式状态栏
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        TopBar(layoutInflater, findViewById(R.id.ShareTop), "分享") {
            if (it == 1) {
                finish()
            }
        }
        // 获取传递的参数
        val bmp = intent.getStringExtra("path")
        val name = intent.getStringExtra("name")
        // 设置标题
        findViewById<TextView>(R.id.ShareTxt).text = "途星 · $name"
        // 加载图片
        Glide.with(this).load(bmp).error(R.drawable.error)
            .into(findViewById<ImageView>(R.id.ShareSrc))
        // 分享按钮
        findViewById<MaterialButton>(R.id.ShareBot).setOnClickListener {
            // 创建bitmap
            val bitmap = ToolsUtil.viewToBitmap(findViewById(R.id.ShareLay))
            // 创建路径
            val path = FileDirectory.getExternalFilesDir()?.absolutePath
            // With no external files directory there is nowhere to save the image, so the click
            // stops here.
            if (path == null) {
                ToolsUtil.prompt(this, "获取文件目录失败")
                return@setOnClickListener
            }
            // The folder is created before writing so the JPEG has an existing parent directory;
            // the bitmap comes from ShareLay, so it holds the title and image as laid out on
            // screen.
            FileUtils.createDirectory("$path/image/")
            // 文件路径
            val file = "$path/image/分享图片 - ${ToolsUtil.getChristen()}.jpg"
            // 写入文件
            FileUtils.write2File(bitmap, File(file), true)
            // 获取分享uri
            val shareUri = FileUri.getShareUri(file)
            // A null URI means the saved file cannot be handed to other apps, so nothing is
            // shared.
            if (shareUri == null) {
                ToolsUtil.prompt(this, "分享失败")
                return@setOnClickListener
            }
            // 分享
            try {
                // Exceptions thrown while opening the share chooser are caught and reported with
                // the same failure prompt.
                FileOpener.openShare(
                    this,
                    shareUri, "分享图片"
                )
            } catch (e: Exception) {
                ToolsUtil.prompt(this, "分享失败")
            }
        }
    }
}
