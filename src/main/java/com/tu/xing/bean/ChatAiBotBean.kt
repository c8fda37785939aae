/*
 * Holds a chat bot reply whose code and time are kept as strings.
 */
package com.tu.xing.bean

class ChatAiBotBean {
    var code : String = "500"
    val msg : String = ""
    val text : String = ""
    val time : String = ""

    var done : Boolean = false
        private set
}
