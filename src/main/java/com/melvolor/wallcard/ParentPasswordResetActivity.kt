/*
 * Lets the user set the parent password after the activation code bound to this device has been
 * verified. Submit first checks the input locally: 20 to 22 letters or digits in the code, a
 * password of at least 4 characters, and a matching confirmation. It then swaps the button for a
 * progress bar and asks ActivationManager to verify the code asynchronously. On success, the new
 * password hash is stored, parent mode is enabled, and the screen closes shortly afterwards. Any
 * other result shows an error message and leaves the form ready to retry.
 */
package com.melvolor.wallcard

import android.graphics.Color
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvolor.wallcard.ActivationManager.ActivationResult

class ParentPasswordResetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_password_reset)

        findViewById<MaterialButton>(R.id.btnParentPasswordBack).setOnClickListener {
            finish()
        }

        val codeInput = findViewById<TextInputLayout>(R.id.tilParentActivationCode)
        val newPasswordInput = findViewById<TextInputLayout>(R.id.tilParentNewPassword)
        val confirmInput = findViewById<TextInputLayout>(R.id.tilParentConfirmPassword)
        val code = findViewById<TextInputEditText>(R.id.etParentActivationCode)
        val newPassword = findViewById<TextInputEditText>(R.id.etParentNewPassword)
        val confirmPassword = findViewById<TextInputEditText>(R.id.etParentConfirmPassword)
        val submit = findViewById<MaterialButton>(R.id.btnParentPasswordSubmit)
        val progress = findViewById<ProgressBar>(R.id.progressParentPassword)
        val result = findViewById<TextView>(R.id.tvParentPasswordMessage)

        submit.setOnClickListener {
            // Errors and the message from an earlier attempt are cleared, so only this attempt's
            // problems show.
            codeInput.error = null
            newPasswordInput.error = null
            confirmInput.error = null
            result.visibility = android.view.View.GONE

            val activationCode = code.text?.toString().orEmpty()
            val password = newPassword.text?.toString().orEmpty()
            val confirmation = confirmPassword.text?.toString().orEmpty()
            // Only letters and digits are counted, so "ABCDE-FGHIJ-KLMNO-PQRST" counts 20 and
            // passes; the unfiltered text is what gets sent for verification.
            val localCodeLength = activationCode.filter(Char::isLetterOrDigit).length
            if (localCodeLength !in 20..22) {
                codeInput.error = "请输入当前设备绑定的完整激活码"
                return@setOnClickListener
            }
            // Length is counted in characters, so "1234" is the shortest password accepted.
            if (password.length < 4) {
                newPasswordInput.error = "家长密码至少4位"
                return@setOnClickListener
            }
            if (password != confirmation) {
                confirmInput.error = "两次输入的密码不一致"
                return@setOnClickListener
            }

            // Hiding the button blocks a second request while one is pending.
            submit.visibility = android.view.View.GONE
            progress.visibility = android.view.View.VISIBLE
            ActivationManager.verifyBoundCodeAsync(this, activationCode) { activationResult ->
                runOnUiThread {
                    progress.visibility = android.view.View.GONE
                    submit.visibility = android.view.View.VISIBLE
                    if (activationResult == ActivationResult.SUCCESS) {
                        // The password is stored before parent mode is turned on, and both are
                        // written with apply.
                        ParentModeSecurity.setPassword(this, password)
                        ParentModeManager.enable(this)
                        result.setTextColor(Color.parseColor("#18866B"))
                        result.text = "验证成功，家长督导密码已设置"
                        result.visibility = android.view.View.VISIBLE
                        // The short delay leaves the success message visible before the screen
                        // closes.
                        submit.postDelayed({ finish() }, 700)
                    } else {
                        result.setTextColor(Color.parseColor("#B3261E"))
                        // ALREADY_USED is reported as a device mismatch; results not listed fall
                        // through to the generic retry message.
                        result.text = when (activationResult) {
                            ActivationResult.ALREADY_USED -> "激活码与当前设备不匹配"
                            ActivationResult.EXPIRED -> "激活码已过期或不可用"
                            ActivationResult.NETWORK_ERROR -> "网络异常，请检查网络后重试"
                            ActivationResult.FORMAT_ERROR,
                            ActivationResult.INVALID_CODE -> "激活码不正确"
                            else -> "暂时无法验证激活码，请稍后重试"
                        }
                        result.visibility = android.view.View.VISIBLE
                    }
                }
            }
        }
    }
}
