/*
 * Holds an image reply: code, message, text, time, style, resolution and image.
 */
package com.tu.xing.bean

class ImageBdAImg {
    val code : String = "500"
    val msg : String = "请求失败"
    val text : String = ""
    val time : String = ""
    val style : String = ""
    val resolution : String = ""
    val image : String = ""
}
