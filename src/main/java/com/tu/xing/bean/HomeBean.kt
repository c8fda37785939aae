/*
 * Holds a response's code, text and message alongside type, version, content, download, image and
 * link strings.
 */
package com.tu.xing.bean

class HomeBean {
    var code : String = ""
    var text : String = ""

    val msg : String = ""
    val type : String = ""
    val version : String = ""
    val content : String = ""
    val down : String = ""
    val image : String = ""
    val link : String = ""
}
