/*
 * Shows one bundled legal text, with its title, picked by the "doc" intent extra, and closes when
 * the back button is pressed.
 */
package com.melvolor.wallcard

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class LegalDocumentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_document)

        // A missing extra, or any value other than the four listed, shows the privacy policy.
        val doc = intent.getStringExtra("doc") ?: "privacy"
        val (title, asset) = when (doc) {
            "sdk" -> "第三方 SDK 清单" to "legal/sdk_list.txt"
            "terms" -> "用户协议" to "legal/user_agreement.txt"
            "refund" -> "购买、退款与开票规则" to "legal/refund_invoice.txt"
            "support" -> "客服、投诉与个人信息请求" to "legal/support.txt"
            else -> "隐私政策" to "legal/privacy_policy.txt"
        }

        findViewById<TextView>(R.id.tvLegalTitle).text = title
        // The chosen asset is read in full on the UI thread and placed in the body view.
        findViewById<TextView>(R.id.tvLegalBody).text =
            assets.open(asset).bufferedReader().use { it.readText() }

        findViewById<MaterialButton>(R.id.btnLegalBack).setOnClickListener { finish() }
    }
}
