/*
 * Robolectric tests of the parent edition's supervision flows. They cover the start-up choice
 * between the ordinary and the supervised version, password checks that guard supervision and
 * closing the popup, and the password setup screen, which checks locally before asking the server.
 * They also cover ParentGuardActivity's hold-to-count timer. Passwords are stored through
 * ParentModeSecurity and entered through the latest dialog's text field, and the timer tests
 * advance the main looper's clock by exact amounts.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentSupervisionTest : AppTest() {
    @Before
    fun parentEdition() {
        storeLicence()
        AppEditionManager.select(app, AppEdition.PARENT)
        SubjectManager.select(app, "hebei")
    }

    /**
     * The open_parent_choice extra makes MainActivity show the ordinary-or-supervised dialog when
     * it starts.
     */
    private fun mainWithChoice() = start(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("open_parent_choice", true))

    /**
     * Types into the text field of the latest dialog and confirms with the positive button.
     */
    private fun passwordDialog(password: String) {
        dialogInput().setText(password)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun ordinaryOrSupervisedVersion() {
        var main = mainWithChoice()
        assertEquals("家长督导版", dialogTitle())
        // The positive button picks the ordinary version: the default parent subject, all
        // categories and supervision off.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(SubjectManager.defaultParentId(), SubjectManager.current(app).id)
        assertEquals(CategoryManager.ALL, CategoryManager.currentKey(app))
        assertFalse(ParentModeManager.isEnabled(app))

        // Supervision without a password goes to the password setup first.
        main = mainWithChoice()
        // The negative button picks supervision; with no password stored, it opens the password
        // setup first.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(ParentPasswordResetActivity::class.java.name, main.nextStarted().component!!.className)

        ParentModeSecurity.setPassword(app, "2468")
        // Each attempt starts a new activity so that the choice dialog appears again; 1111 leaves
        // supervision off and 2468 turns it on.
        mainWithChoice()
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        passwordDialog("1111")
        assertFalse(ParentModeManager.isEnabled(app))
        mainWithChoice()
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        passwordDialog("2468")
        assertTrue(ParentModeManager.isEnabled(app))
    }

    @Test
    fun wallpaperOnlyModeClosesThePopupOnlyThroughThePassword() {
        ParentModeManager.enable(app)
        val main = start(MainActivity::class.java)
        // While supervised, choosing wallpaper-only does not stop the floating service itself. It
        // starts the password screen carrying the STOP_FLOATING action.
        main.click(R.id.modeWallpaper)
        val ask = main.nextStarted()
        assertEquals(ParentOverlayPasswordActivity::class.java.name, ask.component!!.className)
        assertEquals("com.melvolor.wallcard.action.STOP_FLOATING", ask.getStringExtra(ParentOverlayPasswordActivity.EXTRA_ACTION))
        assertEquals(null, shadowOf(main).nextStoppedService)
    }

    @Test
    fun passwordSetupChecksLocallyThenAsksTheServer() = startServer().use {
        val setup = start(ParentPasswordResetActivity::class.java)
        fun fill(code: String, password: String, confirm: String) {
            setup.findViewById<TextInputEditText>(R.id.etParentActivationCode).setText(code)
            setup.findViewById<TextInputEditText>(R.id.etParentNewPassword).setText(password)
            setup.findViewById<TextInputEditText>(R.id.etParentConfirmPassword).setText(confirm)
            setup.click(R.id.btnParentPasswordSubmit)
        }
        fun error(id: Int) = setup.findViewById<TextInputLayout>(id).error?.toString()
        val code = "KF30D-ABCD-EFGH-IJKL-MNOP"

        // Each check runs before any request: a partial code, a password under four characters and
        // a mismatched confirmation each set an error on their own field.
        fill("KF30D-ABCD", "1234", "1234")
        assertEquals("请输入当前设备绑定的完整激活码", error(R.id.tilParentActivationCode))
        fill(code, "123", "123")
        assertEquals("家长密码至少4位", error(R.id.tilParentNewPassword))
        fill(code, "1234", "4321")
        assertEquals("两次输入的密码不一致", error(R.id.tilParentConfirmPassword))

        // Valid input reaches the stub, which rejects the code, so no password is stored and
        // supervision stays off.
        fill(code, "1234", "1234")
        waitUntil { setup.findViewById<View>(R.id.tvParentPasswordMessage).visibility == View.VISIBLE }
        assertEquals("激活码不正确", setup.text(R.id.tvParentPasswordMessage))
        assertFalse(ParentModeSecurity.hasPassword(app))
        assertFalse(ParentModeManager.isEnabled(app))
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event at (1, 1) whose down time and event time are both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    @Test
    fun guardCountsDownOnlyWhileHeld() {
        // With no password stored, the guard sends the user to the password setup.
        assertEquals(ParentPasswordResetActivity::class.java.name,
            start(ParentGuardActivity::class.java).nextStarted().component!!.className)

        ParentModeSecurity.setPassword(app, "2468")
        val guard = start(ParentGuardActivity::class.java)
        assertEquals("按住圆圈开始倒计时（2 分钟）", guard.text(R.id.tvParentTimer))
        val first = guard.text(R.id.tvParentPoint)
        val hold = guard.findViewById<MaterialButton>(R.id.btnParentHold)
        // The circle is drawn round: no top or bottom inset flattens it.
        assertEquals(hold.width, hold.height - hold.insetTop - hold.insetBottom)
        touch(hold, MotionEvent.ACTION_DOWN)
        // 5.5 s of holding leaves 115 s of the two minutes; 30 s released does not move the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_500))
        assertEquals("请持续按住圆圈：115 秒", guard.text(R.id.tvParentTimer))
        touch(hold, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("已暂停，请再次按住圆圈继续", guard.text(R.id.tvParentTimer))
        touch(hold, MotionEvent.ACTION_DOWN)
        // 5.5 s plus 115 s reaches the full 120 s, so the point counts as done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(115))
        assertEquals("本条背诵完成，可进入下一条", guard.text(R.id.tvParentTimer))

        // The next point changes the text and resets the timer to its starting prompt.
        guard.click(R.id.btnParentNext)
        assertTrue(first != guard.text(R.id.tvParentPoint))
        assertEquals("按住圆圈开始倒计时（2 分钟）", guard.text(R.id.tvParentTimer))

        // Back asks for the password; 0000 keeps the guard open and 2468 finishes it.
        guard.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        passwordDialog("0000")
        assertFalse(guard.isFinishing)
        guard.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        passwordDialog("2468")
        assertTrue(guard.isFinishing)
    }
}
