/*
 * Shows the current activation status and a row of membership plan buttons. Both the on-screen
 * back button and system back close the screen. Each plan button only opens an informational
 * dialog, so no purchase happens inside this activity.
 */
package com.melvolor.wallcard

import android.os.Bundle
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

class MembershipActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership)
        findViewById<MaterialButton>(R.id.btnMembershipBack).setOnClickListener { finish() }
        // The callback is created enabled and tied to this activity's lifecycle, so system back
        // always runs finish() like the on-screen button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })
        val status = findViewById<TextView>(R.id.tvMembershipStatus)
        // licenseSummary is only asked for when isActivated returns true; otherwise a fixed
        // no-valid-code message is shown.
        status.text = if (ActivationManager.isActivated(this)) {
            "当前权益：${ActivationManager.licenseSummary(this)}"
        } else {
            "暂无有效激活码"
        }
        // Each pair links a button id to its plan label. The label is used only as the dialog
        // title, not as the button text.
        listOf(
            R.id.btnTrial to "7天全功能试用",
            R.id.btnBuy30 to "30天会员 · ¥6.32",
            R.id.btnBuy90 to "90天会员 · ¥14.65",
            R.id.btnBuy365 to "365天会员 · ¥34.25"
        ).forEach { (id, plan) ->
            findViewById<MaterialButton>(id).setOnClickListener {
                showPending(plan)
            }
        }
    }

    /**
     * Both dialog buttons have null listeners, so either one just dismisses the dialog. The
     * message sends the user elsewhere to buy and to copy an activation code, then back into the
     * app to enter it.
     */
    private fun showPending(plan: String) {
        AlertDialog.Builder(this)
            .setTitle(plan)
            .setMessage("会员套餐统一在“知识浮窗”微信小程序购买。支付成功后进入“我的购买”查看并复制激活码，再返回 App 输入即可。\n\nApp 不要求注册账号，也不会在这里直接扣款。")
            .setNegativeButton("返回", null)
            .setPositiveButton("我知道了", null)
            .show()
    }
}
