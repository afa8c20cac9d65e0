/*
 * Shows a parent-password dialog before sending a collapse or stop action to
 * FloatingKnowledgeService. The action comes from an intent extra. A correct password sends that
 * action and finishes the activity. Every other way out (cancel, back, leaving for another app, or
 * being stopped) sends a restore action instead and finishes. Two flags make the restore go out at
 * most once per instance, and never after the action has been sent.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Asks for the parent password before collapsing or stopping the floating window. */
class ParentOverlayPasswordActivity : AppCompatActivity() {
    /**
     * Set before the dialog closes, so the lifecycle callbacks that follow skip the restore.
     */
    private var actionCompleted = false
    /**
     * Guards against sending a restore again when several exit callbacks fire in a row.
     */
    private var restorationRequested = false
    /** Set while the reset screen is open over this one, which then stays to take the new password. */
    private var resetOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, the collapse action is used.
        val targetAction = intent.getStringExtra(EXTRA_ACTION)
            ?: "com.melvolor.wallcard.action.COLLAPSE_FLOATING"

        val input = EditText(this).apply {
            hint = "输入家长密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("家长密码验证")
            .setMessage(
                if (targetAction == "com.melvolor.wallcard.action.STOP_FLOATING") {
                    "验证后关闭知识浮窗"
                } else {
                    "验证后暂时收起知识浮窗"
                }
            )
            .setView(input)
            .setPositiveButton("确认", null)
            .setNegativeButton(
                "取消"
            ) { _, _ ->
                restoreOverlayAndFinish()
            }
            .setNeutralButton("忘记密码", null)
            .setOnCancelListener { restoreOverlayAndFinish() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (ParentModeSecurity.verify(this, input.text?.toString().orEmpty())) {
                    actionCompleted = true
                    // The service receives the caller's requested action unchanged.
                    startService(Intent(this, FloatingKnowledgeService::class.java).setAction(targetAction))
                    dialog.dismiss()
                    finish()
                } else {
                    // Clears the field so the next attempt starts empty.
                    input.text?.clear()
                    Toast.makeText(this, "家长密码错误", Toast.LENGTH_SHORT).show()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Set before starting the reset screen, so the onStop it causes leaves this
                // activity alive.
                resetOpen = true
                startActivity(
                    Intent(this, ParentPasswordResetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                )
            }
        }
        dialog.show()
    }

    /**
     * Pressing Home or switching apps counts as giving up, so the overlay is restored.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        restoreOverlayAndFinish()
    }

    override fun onStart() {
        super.onStart()
        // Cleared on each return to the foreground, so a later stop restores again.
        resetOpen = false
    }

    override fun onStop() {
        super.onStop()
        // Rotation recreates the activity, and the reset screen comes back here; restoring the
        // overlay then would end the check early.
        if (!isChangingConfigurations && !resetOpen) {
            restoreOverlayAndFinish()
        }
    }

    @Deprecated("Handled explicitly so parent mode cannot be bypassed")
    override fun onBackPressed() {
        restoreOverlayAndFinish()
    }

    private fun restoreOverlayAndFinish() {
        if (!actionCompleted && !restorationRequested) {
            restorationRequested = true
            startService(
                Intent(this, FloatingKnowledgeService::class.java)
                    .setAction("com.melvolor.wallcard.action.RESTORE_FLOATING")
            )
        }
        // Several exit paths can reach this, so finish is called only once.
        if (!isFinishing) {
            finish()
        }
    }

    companion object {
        /**
         * Callers put the service action string under this key.
         */
        const val EXTRA_ACTION = "overlay_action"
    }
}
