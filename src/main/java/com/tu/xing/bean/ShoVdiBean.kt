/*
 * Holds a reply carrying a code, a message and one URL string.
 */
package com.tu.xing.bean

class ShoVdiBean {
    val code : String = "500"
    val msg : String = "请求失败"
    val url : String = ""
}
