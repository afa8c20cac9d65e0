/*
 * Robolectric tests for the screens outside the study flow: legal documents chosen by a "doc"
 * extra, the edition chooser, the membership plans and the compliance centre. Each test starts its
 * activity, clicks its buttons and checks the texts, the stored edition, subject and activation
 * state, and the intent started next.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screens reached from the chooser and the main screen: documents, editions, membership, compliance. */
class ScreensTest : AppTest() {
    /**
     * doc may be null, which the fallback check below uses.
     */
    private fun document(doc: String?) =
        start(LegalDocumentActivity::class.java, Intent(app, LegalDocumentActivity::class.java).putExtra("doc", doc))

    @Test
    fun legalDocumentsShowTitleAndText() {
        for ((doc, title, file) in listOf(Triple("privacy", "隐私政策", "privacy_policy"), Triple("terms", "用户协议", "user_agreement"),
            Triple("sdk", "第三方 SDK 清单", "sdk_list"), Triple("refund", "购买、退款与开票规则", "refund_invoice"),
            Triple("support", "客服、投诉与个人信息请求", "support"))) {
            val activity = document(doc)
            assertEquals(title, activity.text(R.id.tvLegalTitle))
            assertEquals(app.assets.open("legal/$file.txt").reader().readText(), activity.text(R.id.tvLegalBody))
        }
        // An unknown key shows the privacy title and the same body as a null key.
        val unknown = document("nothing")
        assertEquals("隐私政策", unknown.text(R.id.tvLegalTitle))
        assertEquals(document(null).text(R.id.tvLegalBody), unknown.text(R.id.tvLegalBody))
    }

    @Test
    fun editionsStoreTheirChoiceAndOpenMain() {
        val adult = start(EditionChooserActivity::class.java)
        // The adult edition selects hebei, starts the main screen and finishes the chooser.
        adult.click(R.id.editionAdult)
        assertEquals(AppEdition.ADULT, AppEditionManager.current(app))
        assertEquals("hebei", SubjectManager.current(app).id)
        assertEquals(MainActivity::class.java.name, adult.nextStarted().component!!.className)
        assertTrue(adult.isFinishing)

        ParentModeManager.enable(app)
        val parent = start(EditionChooserActivity::class.java)
        // The parent edition selects its default course, turns supervision off and asks the main
        // screen to open the parent choice.
        parent.click(R.id.editionParent)
        assertEquals(AppEdition.PARENT, AppEditionManager.current(app))
        assertEquals("primary_g1_up_chinese", SubjectManager.current(app).id)
        assertEquals(false, ParentModeManager.isEnabled(app))
        assertTrue(parent.nextStarted().getBooleanExtra("open_parent_choice", false))

        parent.click(R.id.btnComplianceChooser)
        assertEquals(ComplianceCenterActivity::class.java.name, parent.nextStarted().component!!.className)
    }

    @Test
    fun membershipShowsStatusAndPlans() {
        // Without a licence the status shows that there is no valid code.
        assertEquals("暂无有效激活码", start(MembershipActivity::class.java).text(R.id.tvMembershipStatus))
        storeLicence(daysLeft = 30)
        val activity = start(MembershipActivity::class.java)
        // Time passes between storing the licence and reading it, so a 30-day licence shows about
        // 29 days left.
        assertTrue(activity.text(R.id.tvMembershipStatus).startsWith("当前权益：30天会员，剩余约 29 天"))
        // Each plan button opens a dialog titled with that plan and its price.
        for ((id, plan) in listOf(R.id.btnTrial to "7天全功能试用", R.id.btnBuy30 to "30天会员 · ¥6.32",
            R.id.btnBuy90 to "90天会员 · ¥14.65", R.id.btnBuy365 to "365天会员 · ¥34.25")) {
            activity.click(id)
            assertTrue(latestDialog().isShowing)
            assertEquals(plan, dialogTitle())
        }
    }

    @Test
    fun complianceCentreOpensDocumentsAndClearsLicence() {
        val inactive = start(ComplianceCenterActivity::class.java)
        // The delete-account button is hidden until a licence exists.
        assertEquals(View.GONE, inactive.findViewById<View>(R.id.btnDeleteAccount).visibility)

        storeLicence()
        val activity = start(ComplianceCenterActivity::class.java)
        for ((id, doc) in listOf(R.id.btnPrivacy to "privacy", R.id.btnTerms to "terms", R.id.btnSdk to "sdk", R.id.btnRefund to "refund")) {
            activity.click(id)
            assertEquals(doc, activity.nextStarted().getStringExtra("doc"))
        }
        activity.click(R.id.btnSupport)
        // Support opens an ACTION_VIEW intent instead of a document screen.
        assertEquals(Intent.ACTION_VIEW, activity.nextStarted().action)

        // Confirming deletion clears activation and sends the user to ActivationActivity.
        activity.click(R.id.btnDeleteAccount)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(false, ActivationManager.isActivated(app))
        assertEquals(ActivationActivity::class.java.name, activity.nextStarted().component!!.className)
    }
}
