/*
 * Checks the ToolsUtil helpers under Robolectric against the default MMKV store: login state built
 * from the stored user and pass keys, lowercase hex MD5, a Base64 round trip, and pulling a link
 * out of share text.
 */
package com.tu.xing.util

import android.util.Base64
import com.tencent.mmkv.MMKV
import com.tu.xing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The helpers the account and request jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ToolsUtilTest {
    @Before
    fun setUp() = TestSupport.setUp()

    @Test
    fun loginStateNeedsUserAndPassAndRemoveClearsBoth() {
        val mmkv = MMKV.defaultMMKV()
        assertFalse(ToolsUtil.isLogin())
        mmkv.encode("user", "ann")
        // Storing only user must still read as logged out, so isLogin needs both keys.
        assertFalse(ToolsUtil.isLogin())
        mmkv.encode("pass", "pw")
        assertTrue(ToolsUtil.isLogin())
        assertEquals(listOf("ann", "pw"), listOf(ToolsUtil.getUser(), ToolsUtil.getPass()))
        ToolsUtil.removeLogin()
        // removeLogin must delete both keys from the store, not just make isLogin false.
        assertFalse(ToolsUtil.isLogin() || mmkv.containsKey("user") || mmkv.containsKey("pass"))
    }

    @Test
    fun md5AndBase64AreThoseTheBackendChecks() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ToolsUtil.getMd5(""))
        assertEquals("0cc175b9c0f1b6a831c399e269772661", ToolsUtil.getMd5("a"))
        // The non-ASCII input pins which bytes of the text get hashed.
        assertEquals("c6e52deb7eb21c9a07520623a13487b4", ToolsUtil.getMd5("途星"))
        val url = "https://v.douyin.com/iRNBho6/?a=1&b=途星"
        // Decoding with Base64.DEFAULT must give the link back unchanged, including its query and
        // Chinese characters.
        assertEquals(url, String(Base64.decode(ToolsUtil.getBase64(url), Base64.DEFAULT)))
    }

    @Test
    fun urlIsTakenOutOfShareText() {
        // The trailing slash stays, and the numbers and code after the following space are
        // dropped.
        assertEquals("https://v.douyin.com/iRNBho6/",
            ToolsUtil.getUrl("7.43 复制打开抖音，看看【途星的作品】 https://v.douyin.com/iRNBho6/ 02/13 aBc:/"))
        // Text without a link gives an empty string, and the number 12.5 is not taken for one.
        assertEquals("", ToolsUtil.getUrl("没有链接的文字 12.5"))
    }
}
