/*
 * Checks the launcher's consent screen. Agreeing opens the edition chooser and is remembered
 * across launches. Each legal link opens LegalDocumentActivity with a "doc" extra. Disagreeing
 * finishes the screen.
 */
package com.melvolor.wallcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentTest : AppTest() {
    @Test
    fun launcherShowsConsentAndAgreeOpensChooser() {
        val activity = launch()
        assertTrue(activity is PrivacyConsentActivity)
        activity.findViewById<android.view.View>(R.id.btnAgree).performClick()
        assertEquals(EditionChooserActivity::class.java.name, activity.nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
        // A second launch skips the consent screen.
        val again = launch()
        // Once consent has been given, the launcher finishes at once and goes straight to the
        // chooser.
        assertTrue(again.isFinishing)
        assertEquals(EditionChooserActivity::class.java.name, again.nextStarted().component!!.className)
    }

    @Test
    fun linksOpenDocumentsAndDisagreeCloses() {
        val activity = launch()
        // Each link id is paired with the "doc" value its intent has to carry.
        for ((id, doc) in listOf(R.id.linkPrivacy to "privacy", R.id.linkTerms to "terms", R.id.linkSdk to "sdk")) {
            activity.findViewById<android.view.View>(id).performClick()
            val intent = activity.nextStarted()
            assertEquals(LegalDocumentActivity::class.java.name, intent.component!!.className)
            assertEquals(doc, intent.getStringExtra("doc"))
        }
        activity.findViewById<android.view.View>(R.id.btnDisagree).performClick()
        assertTrue(activity.isFinishing)
    }
}
