/*
 * Screen where the user picks an edition: each edition button saves the edition, disables parent
 * mode and selects a subject, then opens MainActivity and finishes, so Back does not return here.
 * The compliance button opens ComplianceCenterActivity and keeps this screen on the stack.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class EditionChooserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edition_chooser)

        findViewById<View>(R.id.btnComplianceChooser).setOnClickListener {
            startActivity(Intent(this, ComplianceCenterActivity::class.java))
        }
        findViewById<View>(R.id.editionAdult).setOnClickListener {
            AppEditionManager.select(this, AppEdition.ADULT)
            ParentModeManager.disable(this)
            // The adult edition always selects the fixed subject id hebei, whatever subject was
            // chosen before.
            SubjectManager.select(this, "hebei")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.editionParent).setOnClickListener {
            AppEditionManager.select(this, AppEdition.PARENT)
            ParentModeManager.disable(this)
            // The parent edition starts on the default parent subject and passes the
            // open_parent_choice flag to MainActivity as an intent extra.
            SubjectManager.select(this, SubjectManager.defaultParentId())
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("open_parent_choice", true),
            )
            finish()
        }
    }
}
