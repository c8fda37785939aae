/*
 * LitePal-backed row holding one message's content and role, tagged with a chatId string.
 */
package com.tu.xing.sql

import org.litepal.crud.LitePalSupport

class ChatLog : LitePalSupport() {

    var content = ""
    var role = ""
    var chatId = ""

}
