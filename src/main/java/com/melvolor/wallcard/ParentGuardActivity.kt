/*
 * Walks through knowledge points read from a bundled JSON asset, one at a time, and runs a
 * countdown only while the hold button is pressed. When the press is released, the countdown
 * pauses and keeps the seconds that are left. Moving to the next point wraps around the list and
 * resets the countdown. If no parent password has been stored yet, the screen opens the reset
 * screen and closes without building its views. Going back from this screen needs the parent
 * password, entered in a dialog.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ParentGuardActivity : AppCompatActivity() {
    /**
     * Empty until onCreate parses the asset, and showPoint does nothing while it stays empty.
     */
    private var points: List<KnowledgePoint> = emptyList()
    private var index = 0
    private val totalSeconds = 120L
    /**
     * Carries the remaining time across pauses, so a new press resumes rather than restarts; only
     * the Next button resets it to totalSeconds.
     */
    private var remainingSeconds = totalSeconds
    private var timer: CountDownTimer? = null

    private lateinit var timerText: TextView
    private lateinit var pointText: TextView
    private lateinit var contentText: TextView
    private lateinit var hold: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!ParentModeSecurity.hasPassword(this)) {
            startActivity(Intent(this, ParentPasswordResetActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_parent_guard)
        timerText = findViewById(R.id.tvParentTimer)
        pointText = findViewById(R.id.tvParentPoint)
        contentText = findViewById(R.id.tvParentContent)
        hold = findViewById(R.id.btnParentHold)

        // The use block closes the reader even if Gson throws while parsing.
        points = assets.open("knowledge_high_school_chinese.json").bufferedReader().use {
            Gson().fromJson(it, object : TypeToken<List<KnowledgePoint>>() {}.type)
        }
        showPoint()

        // Returning true consumes every event, so the button's own touch handling never runs and
        // this listener alone sees the DOWN and UP/CANCEL pair.
        hold.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> startTimer()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pauseTimer()
            }
            true
        }

        findViewById<MaterialButton>(R.id.btnParentNext).setOnClickListener {
            // The modulo wraps to the start; with 3 points, index 2 becomes 0.
            index = (index + 1) % points.size
            timer?.cancel()
            remainingSeconds = totalSeconds
            showPoint()
        }
    }

    private fun showPoint() {
        // Out-of-range or empty lists return here before any view is touched.
        val p = points.getOrNull(index) ?: return
        // The section is shown when the summary is null.
        pointText.text = "知识点 ${p.id} · ${p.summary ?: p.section}"
        contentText.text = p.studyText()
        // With 120 seconds, totalSeconds / 60 shows 2 minutes.
        timerText.text = "按住圆圈开始倒计时（${totalSeconds / 60} 分钟）"
    }

    private fun startTimer() {
        // Repeated DOWN events while a timer runs must not start a second one.
        if (timer != null) return
        // Starts from the saved remainder; after a pause at 75 seconds, this counts down from
        // 75000 ms.
        timer = object : CountDownTimer(remainingSeconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 74600 ms shows as 74 seconds.
                remainingSeconds = (millisUntilFinished / 1000).coerceAtLeast(0)
                timerText.text = "请持续按住圆圈：${remainingSeconds} 秒"
            }
            override fun onFinish() {
                remainingSeconds = 0
                // Clearing the reference lets a later press start a new timer.
                timer = null
                timerText.text = "本条背诵完成，可进入下一条"
            }
        }.start()
    }

    private fun pauseTimer() {
        timer?.cancel()
        timer = null
        // Matches the prefix of the countdown message, so the initial prompt and the completion
        // text are left unchanged on release.
        if (timerText.text.toString().startsWith("请持续")) {
            timerText.text = "已暂停，请再次按住圆圈继续"
        }
    }

    /**
     * Runs onSuccess only when the entry matches the stored hash; a wrong entry shows a toast, and
     * the dialog closes either way.
     */
    private fun requestParentPassword(onSuccess: () -> Unit) {
        val input = EditText(this).apply {
            hint = "输入家长密码"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("家长密码")
            .setView(input)
            .setPositiveButton("确认") { _, _ ->
                if (ParentModeSecurity.verify(this, input.text?.toString().orEmpty())) {
                    onSuccess()
                } else {
                    Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("忘记密码") { _, _ ->
                startActivity(Intent(this, ParentPasswordResetActivity::class.java))
            }
            .show()
    }

    override fun onBackPressed() {
        // The default back handling runs only inside the success callback.
        requestParentPassword { super.onBackPressed() }
    }

    override fun onDestroy() {
        // Stops pending ticks from writing to views after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }
}
