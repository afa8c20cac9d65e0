/*
 * Lists marketing messages the user has not dismissed and exposes three category switches.
 * onCreate binds the switches, draws whatever messages are already available, then calls sync and
 * redraws when its callback fires. Each render rebuilds the whole list, marks every shown message
 * read, and wires a dismiss button that stores the dismissal and redraws.
 */
package com.melvolor.wallcard

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class MessageCenterActivity : AppCompatActivity() {
    /**
     * Both views are assigned in onCreate before the first render; calling render earlier would
     * throw on the uninitialized lateinit fields.
     */
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        findViewById<MaterialButton>(R.id.btnMessageBack).setOnClickListener { finish() }
        list = findViewById(R.id.messageList)
        empty = findViewById(R.id.tvMessageEmpty)

        bindSwitch(R.id.switchExam, "exam_enabled", MarketingMessageManager.examRemindersEnabled(this))
        bindSwitch(R.id.switchContent, "content_enabled", MarketingMessageManager.contentUpdatesEnabled(this))
        bindSwitch(R.id.switchPromotion, "promotion_enabled", MarketingMessageManager.promotionsEnabled(this))
        render()
        // The callback is marshalled onto the UI thread because render touches views.
        MarketingMessageManager.sync(this, true) { runOnUiThread { render() } }
    }

    private fun bindSwitch(id: Int, key: String, value: Boolean) {
        findViewById<MaterialSwitch>(id).apply {
            // The initial state is set before the listener is attached, so loading the stored
            // value does not write it back through setPreference.
            isChecked = value
            setOnCheckedChangeListener { _, checked ->
                MarketingMessageManager.setPreference(this@MessageCenterActivity, key, checked)
            }
        }
    }

    private fun render() {
        // Clearing first keeps repeated renders (after sync or a dismiss) from stacking duplicate
        // cards.
        list.removeAllViews()
        val messages = MarketingMessageManager.messages(this)
            .filter { !MarketingMessageManager.isDismissed(this, it.id) }
        // When every message has been dismissed, the filtered list is empty and the empty label is
        // shown.
        empty.visibility = if (messages.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        messages.forEach { message ->
            MarketingMessageManager.markRead(this, message.id)
            val card = layoutInflater.inflate(R.layout.item_marketing_message, list, false)
            // Any type other than "exam" or "content", including unknown ones, gets the promotion
            // label.
            card.findViewById<TextView>(R.id.tvMessageType).text = when (message.type) {
                "exam" -> "考试提醒"
                "content" -> "内容上新"
                else -> "优惠活动"
            }
            card.findViewById<TextView>(R.id.tvMessageTitle).text = message.title
            card.findViewById<TextView>(R.id.tvMessageBody).text = message.body
            card.findViewById<MaterialButton>(R.id.btnMessageCta).apply {
                text = message.cta
                // The call-to-action only shows a toast; it opens no purchase page.
                setOnClickListener {
                    Toast.makeText(this@MessageCenterActivity, "购买页面将在官网商品上线后开放", Toast.LENGTH_LONG).show()
                }
            }
            card.findViewById<MaterialButton>(R.id.btnMessageDismiss).setOnClickListener {
                // After the dismissal is stored, re-rendering drops this card through the
                // isDismissed filter.
                MarketingMessageManager.dismiss(this, message.id)
                render()
            }
            list.addView(card)
        }
    }
}
