/*
 * Holds one chat reply's status code, success flag, message, text and timing fields.
 */
package com.tu.xing.bean

class ChatAiBean {
    var done = false
        private set

    val code: Int = 500

    var success = false

    val msg: String = ""

    var text: String = ""

    var time: Int = 0
        private set
}
