/*
 * Shows the settings screen: it sets up white immersive system bars, adds a top bar whose back
 * action closes the activity, makes a card open a fixed external URI, and labels a button with the
 * installed version name.
 */
package com.tu.xing

import ando.file.core.FileOpener
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar

class Set : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)
        ImmersionBar.with(this).fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true).init()
        // The TopBar callback receives an action code; only code 1 is handled, and it closes the
        // screen.
        TopBar(layoutInflater, findViewById(R.id.SetTop), "设置") {
            when (it) {
                1->finish()
            }
        }
        findViewById<MaterialCardView>(R.id.SetBug).setOnClickListener {
            // When the callback passes a non-null string, that string is shown through
            // ToolsUtil.prompt; a null string shows nothing.
            FileOpener.openBrowser(
                this,
                "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=100000001&card_type=group&source=qrcode"
            ) { _, s ->
                s?.let { it1 -> ToolsUtil.prompt(this, it1) }
            }
        }
        // Flag 0 requests no extra package details; only versionName is read, and the label
        // becomes "v" followed by it.
        val info: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<MaterialButton>(R.id.SetVer).text = "v${info.versionName}"
    }
}
