/*
 * Holds a reply carrying a code, a message and a list of image URL strings.
 */
package com.tu.xing.bean

import java.util.ArrayList

class ShoImgBean {
    val code : String = "500"
    val msg : String = "请求失败"
    val urls : ArrayList<String> = arrayListOf()
}
