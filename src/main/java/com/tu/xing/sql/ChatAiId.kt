/*
 * LitePal-backed row that stores a chat id string with a display name, both defaulting to empty.
 */
package com.tu.xing.sql

import org.litepal.crud.LitePalSupport

class ChatAiId : LitePalSupport(){
    var chatId = ""
    var chatName = ""
}
