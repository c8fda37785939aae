package com.tu.xing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tencent.mmkv.MMKV
import com.tu.xing.TestSupport.click
import com.tu.xing.TestSupport.home
import com.tu.xing.TestSupport.next
import com.tu.xing.TestSupport.opened
import com.tu.xing.TestSupport.text
import com.tu.xing.TestSupport.type
import com.tu.xing.TestSupport.waitFor
import com.tu.xing.TestSupport.waitTip
import com.tu.xing.util.ToolsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2 to 5: settings, register, login and forgot password, user center; from Home where the app goes there. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() = TestSupport.setUp()

    private val app get() = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()

    private fun <T : Activity> open(from: Activity, button: Int, cls: Class<T>): T {
        click(from, button)
        return next(from, cls)
    }

    /** Types [text] into the open edit dialog and presses its positive button. */
    private fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_view_edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun started(from: Activity, cls: Class<*>, tip: String?) {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(tip, intent.getStringExtra("tip"))
    }

    /** An account on the backend, not logged in on the device. */
    private fun register(): String {
        val user = "acc${System.nanoTime() % 1000000}"
        TestSupport.get(Api.register + "user=$user&pass=pw1&mail=$user@mail.example")
        return user
    }

    @Test
    fun settingsShowVersionAndOpenFeedbackGroup() {
        val set = open(home(), R.id.HomeSet, Set::class.java)
        assertEquals("v1.0", text(set, R.id.SetVer))
        click(set, R.id.SetBug)
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=100000001&card_type=group&source=qrcode", opened(set))
    }

    @Test
    fun registerFromLoginAnswersNewEmptyAndTakenNames() {
        val reg = open(open(home(), R.id.HomeUser, Login::class.java), R.id.LogReg, Register::class.java)
        click(reg, R.id.RegLog)
        waitTip("请输入完整")
        val user = "reg${System.nanoTime() % 1000000}"
        type(reg, R.id.UserEdit, user)
        type(reg, R.id.PassEdit, "pw1")
        type(reg, R.id.MaliEdit, "$user@mail.example")
        click(reg, R.id.RegLog)
        waitTip("注册成功，赠送 100 途星，请登录")
        click(reg, R.id.RegLog)
        waitTip("用户名“$user”已被注册")
        assertTrue(TestSupport.get(Api.login + "user=$user&pass=pw1").contains("\"code\":\"200\""))
    }

    @Test
    fun loginKeepsRightCredentialsAndOpensUserCenter() {
        val user = register()
        val login = open(home(), R.id.HomeUser, Login::class.java)
        type(login, R.id.UserEdit, user)
        type(login, R.id.PassEdit, "wrong")
        click(login, R.id.LogIn)
        waitTip("账号或密码错误，请重新登录")
        assertFalse(ToolsUtil.isLogin())
        assertNull(shadowOf(login).peekNextStartedActivity())

        type(login, R.id.PassEdit, "pw1")
        click(login, R.id.LogIn)
        waitFor("user center") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(listOf(user, "pw1"), listOf(mmkv.decodeString("user"), mmkv.decodeString("pass")))
        assertTrue(login.isFinishing)
        val center = next(login, UserLog::class.java)
        waitTip("登录成功")
        waitFor("profile") { text(center, R.id.UserLogUser) == user }
    }

    @Test
    fun loginRefusesEmptyInputAndForgotPasswordSendsMail() {
        val user = register()
        val login = TestSupport.start(Login::class.java, Intent(app, Login::class.java)).get()
        click(login, R.id.LogIn)
        waitTip("请输入完整")
        click(login, R.id.LogFor)
        answerDialog("")
        waitTip("请输入邮箱账号")
        click(login, R.id.LogFor)
        answerDialog("$user@mail.example")
        waitTip("找回密码的邮件已发往 $user@mail.example（账号：$user）")
    }

    @Test
    fun userCenterShowsProfileSignsInOpensCardsAndLogsOut() {
        val user = TestSupport.login()
        val center = open(home(), R.id.HomeUser, UserLog::class.java)
        waitFor("profile") { text(center, R.id.UserLogUser) == user }
        assertEquals("$user@mail.example", text(center, R.id.UserLogMail))
        assertTrue(text(center, R.id.UserLogTime).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf("100", "未签到"), listOf(text(center, R.id.UserLogTu), text(center, R.id.UserSingInTxt)))

        click(center, R.id.UserSingIn)
        waitTip("签到成功，途星 +10")
        assertEquals(listOf("110", "已签到"), listOf(text(center, R.id.UserLogTu), text(center, R.id.UserSingInTxt)))
        click(center, R.id.UserSingIn)
        waitTip("今天已经签到过了")

        mapOf(R.id.UserLogTuLay to UserPay::class.java, R.id.UserLogDep to UserDeplete::class.java,
            R.id.UserLogAiImg to UserAiImg::class.java, R.id.UserCouplet to UserCouplet::class.java).forEach { (card, cls) ->
            click(center, card)
            started(center, cls, null)
        }

        click(center, R.id.UserLogOut)
        assertFalse(mmkv.containsKey("user") || mmkv.containsKey("pass"))
        started(center, Login::class.java, null)
        assertTrue(center.isFinishing)
    }

    @Test
    fun changedPasswordIsKeptAndLogsInNextTime() {
        val user = TestSupport.login()
        val center = TestSupport.start(UserLog::class.java, Intent(app, UserLog::class.java)).get()
        waitFor("profile") { text(center, R.id.UserLogUser) == user }
        click(center, R.id.UserLogPass)
        answerDialog("newPw7")
        waitTip("密码修改成功")
        assertEquals("newPw7", mmkv.decodeString("pass"))
        val again = TestSupport.start(UserLog::class.java, Intent(app, UserLog::class.java)).get()
        waitFor("profile with the new password") { text(again, R.id.UserLogUser) == user }
    }

    @Test
    fun userCenterWithoutValidLoginGoesToLogin() {
        val center = TestSupport.start(UserLog::class.java, Intent(app, UserLog::class.java)).get()
        started(center, Login::class.java, "请先登录")
        assertTrue(center.isFinishing)

        mmkv.encode("user", register())
        mmkv.encode("pass", "stale")
        val stale = TestSupport.start(UserLog::class.java, Intent(app, UserLog::class.java)).get()
        waitFor("login screen") { shadowOf(stale).peekNextStartedActivity() != null }
        started(stale, Login::class.java, "账号或密码错误，请重新登录")
        assertTrue(stale.isFinishing)
    }
}
