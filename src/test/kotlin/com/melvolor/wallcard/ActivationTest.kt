/*
 * Drives ActivationActivity through its own views. It checks how input is tidied, which format
 * errors stop before any request, how a server refusal and a network failure are reported, and
 * where the navigation buttons lead. The helper buttonShown tells whether the activate button is
 * visible again; the tests use this as the sign that a request has finished.
 */
package com.melvolor.wallcard

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationTest : AppTest() {
    private fun ActivationActivity.type(code: String) = findViewById<TextInputEditText>(R.id.etCode).setText(code)
    private fun ActivationActivity.error() = findViewById<TextInputLayout>(R.id.tilCode).error?.toString()
    private fun ActivationActivity.buttonShown() = findViewById<View>(R.id.btnActivate).visibility == View.VISIBLE

    @Test
    fun wellFormedCodeIsRefusedByTheServer() = startServer().use {
        val activity = start(ActivationActivity::class.java)
        activity.type("kf30d-abcd efgh-ijkl-mnop")
        activity.click(R.id.btnActivate)
        // The button comes back once the request has been answered.
        waitUntil { activity.buttonShown() }
        assertEquals("激活码无效，请检查后重试", activity.error())
        assertFalse(ActivationManager.isActivated(app))
    }

    @Test
    fun inputIsTidiedAndCheckedBeforeAnyRequest() {
        val activity = start(ActivationActivity::class.java)
        // Letters become upper case, characters other than letters, digits and hyphens are
        // dropped, and the result is cut to 26 characters. Here "KF7D-ABCD" is 9 characters, which
        // leaves room for 17 X.
        activity.type("kf7d-ab_cd!" + "x".repeat(30))
        assertEquals("KF7D-ABCD" + "X".repeat(17), activity.findViewById<TextInputEditText>(R.id.etCode).text.toString())

        activity.type("KF30D-ABCD")
        activity.click(R.id.btnActivate)
        assertEquals("请输入完整的知识浮窗激活码", activity.error())
        // The button was never hidden, which shows that no request was started.
        assertTrue(activity.buttonShown())

        // The right length with an unknown prefix is refused as a format error, still without a request.
        activity.type("ZZ30D-ABCD-EFGH-IJKL-MNOP")
        activity.click(R.id.btnActivate)
        assertEquals("激活码格式错误", activity.error())
        assertTrue(activity.buttonShown())
    }

    @Test
    fun unreachableServerBringsTheButtonBack() {
        val activity = start(ActivationActivity::class.java)
        // No server runs in this test, so the request fails and the network error is shown.
        activity.type("KF365D-ABCD-EFGH-IJKL-MNOP")
        activity.click(R.id.btnActivate)
        waitUntil { activity.buttonShown() }
        assertEquals("网络连接失败，请联网后重试", activity.error())
    }

    @Test
    fun backReturnsToTheChooserAndMembershipOpens() {
        val activity = start(ActivationActivity::class.java)
        activity.click(R.id.btnViewMembership)
        assertEquals(MembershipActivity::class.java.name, activity.nextStarted().component!!.className)
        activity.click(R.id.btnActivationBack)
        assertEquals(EditionChooserActivity::class.java.name, activity.nextStarted().component!!.className)
        assertTrue(activity.isFinishing)

        val other = start(ActivationActivity::class.java)
        // The system back action leads to the chooser, the same as the back button.
        other.onBackPressedDispatcher.onBackPressed()
        assertEquals(EditionChooserActivity::class.java.name, other.nextStarted().component!!.className)
    }
}
