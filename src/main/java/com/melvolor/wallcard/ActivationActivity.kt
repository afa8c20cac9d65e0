/*
 * Lets the user enter an activation code, tidies it as they type, checks its length locally, then
 * hands it to ActivationManager and turns the asynchronous result into either a success message
 * followed by a jump to MainActivity or an inline error on the code field. While a request is in
 * flight the activate button is swapped for a progress bar, and every failure path swaps them back
 * through restoreButton. Both the on-screen back button and system back leave through
 * returnToEditionChooser rather than simply popping this screen.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActivationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        findViewById<MaterialButton>(R.id.btnActivationBack).setOnClickListener { returnToEditionChooser() }
        // Registered with this activity as lifecycle owner, so system back is intercepted while
        // the screen is active and routed to the same task reset as the back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = returnToEditionChooser()
        })

        val tilCode = findViewById<TextInputLayout>(R.id.tilCode)
        val etCode = findViewById<TextInputEditText>(R.id.etCode)
        val tvMessage = findViewById<TextView>(R.id.tvMessage)
        val btnActivate = findViewById<View>(R.id.btnActivate)
        val progress = findViewById<ProgressBar>(R.id.progressActivate)

        findViewById<MaterialButton>(R.id.btnViewMembership).setOnClickListener {
            startActivity(Intent(this, MembershipActivity::class.java))
        }

        etCode.addTextChangedListener(object : TextWatcher {
            // Replacing the text below fires afterTextChanged again; this flag makes that nested
            // call return at once instead of sanitizing a second time.
            private var formatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (formatting) return
                formatting = true
                // Keeps letters, digits and hyphens, caps the text at 26 characters and uppercases
                // it; 26 fits the longest formatted code, a six-character prefix plus four
                // hyphenated groups of four (6 + 16 + 4 hyphens).
                val sanitized = s.toString()
                    .filter { it.isLetterOrDigit() || it == '-' }
                    .take(26)
                    .uppercase()
                // Writes back only when something changed, for example typed "kf7d" becoming
                // "KF7D", so input that is already clean is not rewritten.
                if (sanitized != s.toString()) {
                    s?.replace(0, s.length, sanitized)
                }
                formatting = false
            }
        })

        btnActivate.setOnClickListener {
            tilCode.error = null
            tvMessage.visibility = View.GONE

            val raw = etCode.text.toString()
            // Hyphens and other separators are ignored here. The range 20..22 covers the
            // 16-character body plus a 4-, 5- or 6-character prefix as accepted by
            // ActivationManager.canonicalCode. The exact prefix is checked there, so 21 characters
            // with an unknown prefix pass this check and come back as FORMAT_ERROR.
            val canonicalLength = raw.filter { it.isLetterOrDigit() }.length
            if (canonicalLength !in 20..22) {
                tilCode.error = "请输入完整的知识浮窗激活码"
                return@setOnClickListener
            }

            // Hiding the button blocks a second tap while the request runs; each non-success
            // branch below must call restoreButton to bring it back.
            btnActivate.visibility = View.GONE
            progress.visibility = View.VISIBLE

            // The callback may arrive on the manager's worker thread, or synchronously for a
            // format error, so all view updates are posted to the UI thread.
            ActivationManager.tryActivateAsync(this, raw) { result ->
                runOnUiThread {
                    when (result) {
                        ActivationManager.ActivationResult.SUCCESS -> {
                            tvMessage.text = "✓ 激活成功：${ActivationManager.licenseSummary(this)}"
                            tvMessage.setTextColor(Color.parseColor("#2E7D32"))
                            tvMessage.visibility = View.VISIBLE
                            // Wallpaper updates start only now because tryActivateAsync saves the
                            // license before reporting SUCCESS.
                            WallpaperScheduler.schedulePeriodicUpdate(this)
                            WallpaperScheduler.triggerNow(this)
                            // The 600 ms delay keeps the success message visible before
                            // MainActivity replaces this screen.
                            etCode.postDelayed({
                                startActivity(Intent(this, MainActivity::class.java))
                                finish()
                            }, 600)
                        }
                        ActivationManager.ActivationResult.ALREADY_USED -> {
                            tilCode.error = "该激活码已绑定其他设备"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.EXPIRED -> {
                            tilCode.error = "该激活码已到期或不可用"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.NETWORK_ERROR -> {
                            tilCode.error = "网络连接失败，请联网后重试"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.SERVER_ERROR -> {
                            tilCode.error = "激活服务暂时不可用，请稍后重试"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.INVALID_CODE -> {
                            tilCode.error = "激活码无效，请检查后重试"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.LOGIN_REQUIRED -> {
                            tilCode.error = "当前版本无需账号，请稍后重试激活码"
                            restoreButton()
                        }
                        ActivationManager.ActivationResult.FORMAT_ERROR -> {
                            tilCode.error = "激活码格式错误"
                            restoreButton()
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the views up again because it runs from the result callback, outside the locals
     * captured in onCreate.
     */
    private fun restoreButton() {
        findViewById<View>(R.id.btnActivate).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressActivate).visibility = View.GONE
    }

    /**
     * The combined flags clear the whole task, so the chooser starts as the only activity and back
     * from it cannot return here.
     */
    private fun returnToEditionChooser() {
        val intent = Intent(this, EditionChooserActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
