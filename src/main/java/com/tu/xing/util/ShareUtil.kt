/*
 * Saves an image and opens the Share screen for it. glide loads a path or URL into a Bitmap,
 * onResourceReady passes it to init(Bitmap), which writes a JPEG into an image folder under the
 * app's external files directory, and init(String) then starts Share with that path and name as
 * extras. Callers that already have a bitmap or a saved file can start at the matching init
 * overload.
 */
package com.tu.xing.util

import ando.file.core.FileDirectory
import ando.file.core.FileUtils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tu.xing.ui.Share

import java.io.File

class ShareUtil constructor(val activity: Activity, val name: String) {

    fun init(bitmap: Bitmap) {
        // A null directory means external storage is unavailable, so the user only sees a prompt
        // and nothing is written or shared.
        val imageDirectory: File? = FileDirectory.getExternalFilesDir()
        if (imageDirectory == null) {
            ToolsUtil.prompt(activity, "获取文件目录失败")
        } else {
            // The folder must exist before write2File runs, so it is created on every call.
            FileUtils.createDirectory(imageDirectory.absolutePath + "/image/")
            val imagePath =
                imageDirectory.absolutePath + "/image/分享图片 - " + ToolsUtil.getChristen() + ".jpg"
            FileUtils.write2File(bitmap, File(imagePath), true)
            init(imagePath)
        }
    }

    fun init(string: String) {
        val intent = Intent(activity, Share::class.java)
        intent.putExtra("path", string)
        intent.putExtra("name", name)
        activity.startActivity(intent)
    }

    fun glide(string: String) {
        Glide.with(activity)
            .asBitmap()
            .load(string)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) = init(resource)

                // The bitmap is used only once in onResourceReady, so nothing needs releasing
                // here.
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ToolsUtil.prompt(activity, "加载图片失败")
                }
            })
    }

}
