/*
 * Holds an image reply carrying a task id, text and image alongside code and message.
 */
package com.tu.xing.bean

class ImageGenBean {
    val code : String = "500"
    val msg : String = "请求失败"
    val taskId : String = ""
    val text: String = ""
    val image : String = ""
}
