/*
 * Holds a login reply: code, message, mail, interglar, time and singin strings.
 */
package com.tu.xing.bean

class LoginBean {
    val code : String = "400"
    val msg : String = "请求失败"
    val mail : String = "未绑定"
    val interglar : String = "0"
    val time : String = ""
    val singin : String = ""
}
