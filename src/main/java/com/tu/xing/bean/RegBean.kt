/*
 * Holds a registration reply's status code and message, with the code defaulting to "400".
 */
package com.tu.xing.bean

class RegBean {
    val code : String = "400"
    val msg : String = "请求失败"
}
