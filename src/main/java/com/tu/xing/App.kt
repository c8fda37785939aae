/*
 * Application subclass that, when the process starts, initializes the file, dialog, database and
 * key-value libraries and registers the default pull-to-refresh header and footer.
 */
package com.tu.xing

import ando.file.core.FileOperator
import android.app.Application
import com.kongzue.dialogx.DialogX
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import org.litepal.LitePal

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        FileOperator.init(this,false)
        DialogX.init(this)
        LitePal.initialize(this)
        // Opening the database here lets LitePal create its tables at startup rather than on first
        // use.
        LitePal.getDatabase()
        MMKV.initialize(this)

        // These creators are global defaults for SmartRefreshLayout, and they build views with the
        // Application context rather than the lambda's context.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            MaterialHeader(this)
        }

        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(this)
        }
     }
}
