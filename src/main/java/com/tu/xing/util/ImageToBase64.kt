/*
 * Rebuilds a Bitmap from a Base64 string by decoding it to bytes and handing them to BitmapFactory
 * as a stream.
 */
package com.tu.xing.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayInputStream

object ImageToBase64 {//图片转字符串
    fun base64ToBitmap(base64Str: String): Bitmap {
        val base64Decode = Base64.decode(base64Str, Base64.DEFAULT)
        return BitmapFactory.decodeStream(ByteArrayInputStream(base64Decode))
    }

}
