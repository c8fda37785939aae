package com.tu.xing.util

import android.util.Base64

object Base64Util {//字节转Base64
    /**
     * One line without breaks (NO_WRAP), so the text can go straight into a form field; the server
     * and ImageToBase64 both decode it.
     */
    fun encode(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
