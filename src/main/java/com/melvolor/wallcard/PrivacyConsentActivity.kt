/*
 * Gates entry to the app on consent. If the stored version equals CONSENT_VERSION, it forwards
 * straight to EditionChooserActivity. Otherwise, Agree saves the version and the time and then
 * forwards, Disagree closes the task, and three links open LegalDocumentActivity.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class PrivacyConsentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("privacy_consent", MODE_PRIVATE)
        // Returning here skips setContentView, so a user who has already accepted never sees the
        // layout. Changing CONSENT_VERSION makes every stored value mismatch, which shows the
        // screen again.
        if (prefs.getString("accepted_version", "") == CONSENT_VERSION) { continueToApp(); return }
        setContentView(R.layout.activity_privacy_consent)
        findViewById<android.view.View>(R.id.linkPrivacy).setOnClickListener { openDoc("privacy") }
        findViewById<android.view.View>(R.id.linkTerms).setOnClickListener { openDoc("terms") }
        findViewById<android.view.View>(R.id.linkSdk).setOnClickListener { openDoc("sdk") }
        findViewById<MaterialButton>(R.id.btnAgree).setOnClickListener { prefs.edit().putString("accepted_version", CONSENT_VERSION).putLong("accepted_at", System.currentTimeMillis()).apply(); continueToApp() }
        findViewById<MaterialButton>(R.id.btnDisagree).setOnClickListener { finishAffinity() }
    }

    private fun openDoc(type: String) = startActivity(Intent(this, LegalDocumentActivity::class.java).putExtra("doc", type))

    private fun continueToApp() {
        startActivity(Intent(this, EditionChooserActivity::class.java))
        // Calling finish drops this screen, so pressing Back from the chooser does not return to
        // it.
        finish()
    }

    companion object {
        const val CONSENT_VERSION = "2026-08-15-v2"
    }
}
