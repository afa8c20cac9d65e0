/*
 * Shows the compliance screen, with links to the legal documents and the support page and an
 * option to clear the local activation. Each document button opens LegalDocumentActivity with a
 * "doc" extra naming which text to show. The clear button is offered only to activated devices.
 * After confirmation it wipes the activation and restarts the app at the activation screen.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ComplianceCenterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compliance_center)
        findViewById<MaterialButton>(R.id.btnComplianceBack).setOnClickListener { finish() }
        // Each button id maps to the document key passed as the extra.
        mapOf(R.id.btnPrivacy to "privacy", R.id.btnTerms to "terms", R.id.btnSdk to "sdk", R.id.btnRefund to "refund")
            .forEach { (id, doc) -> findViewById<android.view.View>(id).setOnClickListener { openDoc(doc) } }
        findViewById<android.view.View>(R.id.btnSupport).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://legal-docs.example/legal/#support")))
        }
        val delete = findViewById<MaterialButton>(R.id.btnDeleteAccount)
        // Visibility is decided once in onCreate, so a change in activation while this screen
        // stays open is not reflected.
        delete.visibility = if (ActivationManager.isActivated(this)) android.view.View.VISIBLE else android.view.View.GONE
        delete.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清除本机授权信息")
                .setMessage("清除后需要重新输入当前设备可用的激活码。云端购买记录仍保留在微信小程序，学习进度仍保留在本机。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认清除") { _, _ ->
                    ActivationManager.clear(this)
                    // Clearing the task removes every earlier screen, so Back cannot return to
                    // activated content.
                    startActivity(Intent(this, ActivationActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                .show()
        }
    }

    private fun openDoc(doc: String) {
        startActivity(Intent(this, LegalDocumentActivity::class.java).putExtra("doc", doc))
    }
}
