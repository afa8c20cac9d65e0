/*
 * Robolectric tests for MarketingMessageManager's message sync against WallCardServerStub, its
 * message centre screen, the campaign card on the main screen and the notifications raised for new
 * messages. A sync runs off the main thread and reports through a callback, which the helper waits
 * for. The cache, the dismissed ids and the per-type preferences persist between syncs and
 * screens. The tests show that an unforced sync within six hours fetches nothing, that the first
 * sync only fills the cache, and that a failed sync leaves the cache as it was.
 */
package com.melvolor.wallcard

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.melvolor.wallcard.stubs.WallCardServerStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTest() {
    /**
     * Read again on each access, so it always reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun licensed() = storeLicence()

    /**
     * Blocks until the completion callback has run, idling the main looper so that a callback
     * posted there can run.
     */
    private fun sync(force: Boolean) {
        var done = false
        MarketingMessageManager.sync(app, force) { done = true }
        waitUntil { done }
    }

    private fun message(id: String, type: String, publishedAt: Long) =
        """{"id":"$id","title":"标题$id","body":"正文","cta":"查看","type":"$type","subject":"hebei","publishedAt":$publishedAt}"""

    @Test
    fun messageCentreListsSwitchesAndDismisses() = startServer().use {
        val centre = start(MessageCenterActivity::class.java)
        val list = centre.findViewById<LinearLayout>(R.id.messageList)
        // The stub's default list holds three messages; opening the centre leaves none unread.
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("考试提醒", "内容上新", "优惠活动"),
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.tvMessageType).text.toString() })
        assertEquals(View.GONE, centre.findViewById<View>(R.id.tvMessageEmpty).visibility)
        assertEquals(0, MarketingMessageManager.unreadCount(app))

        // Dismissing the first message removes its row at once and records its id as dismissed.
        list.getChildAt(0).findViewById<View>(R.id.btnMessageDismiss).performClick()
        assertEquals(2, list.childCount)
        assertTrue(MarketingMessageManager.isDismissed(app, "hebei-sprint-2027"))

        // Turning the promotion switch off stores that preference, while a new centre still shows
        // the exam switch on.
        centre.findViewById<MaterialSwitch>(R.id.switchPromotion).isChecked = false
        assertFalse(MarketingMessageManager.promotionsEnabled(app))
        assertTrue(start(MessageCenterActivity::class.java).findViewById<MaterialSwitch>(R.id.switchExam).isChecked)
    }

    @Test
    fun mainScreenShowsTheCampaignForItsSubject() = startServer().use {
        SubjectManager.select(app, "hebei")
        val main = start(MainActivity::class.java)
        waitUntil { main.findViewById<View>(R.id.cardCampaign).visibility == View.VISIBLE }
        assertEquals("河北专升本考前冲刺提醒", main.text(R.id.tvCampaignTitle))
        // The messages button shows the stub's three messages.
        assertEquals("消息 3", main.text(R.id.btnMessages))
        // A message for every subject comes next, and is shown for another subject too.
        main.click(R.id.btnCampaignDismiss)
        assertEquals("知识点内容更新", main.text(R.id.tvCampaignTitle))
        SubjectManager.select(app, "postgrad")
        // After the subject changes, the active message is the one for every subject, not the
        // hebei campaign.
        assertEquals("knowledge-update-2027-01", MarketingMessageManager.activeForCurrentSubject(app)?.id)
    }

    @Test
    fun newAllowedMessageRaisesOneNotificationAfterTheFirstSync() {
        // A file the stub serves, rewritten by the test between syncs.
        val file = File.createTempFile("messages", ".json")
        file.writeText("[${message("a", "exam", 1)}]")
        WallCardServerStub(messages = file).use {
            System.setProperty(UserManager.ENDPOINT_PROPERTY, it.endpoint)
            // The first sync fills the cache but raises no notification.
            sync(force = false)
            assertTrue(notifications.isEmpty())
            assertEquals(1, MarketingMessageManager.messages(app).size)

            // Within six hours nothing is fetched unless forced.
            file.writeText("[${message("a", "exam", 1)},${message("b", "content", 2)},${message("c", "promotion", 3)}]")
            sync(force = false)
            assertEquals(1, MarketingMessageManager.messages(app).size)

            MarketingMessageManager.setPreference(app, "promotion_enabled", false)
            sync(force = true)
            assertEquals(3, MarketingMessageManager.messages(app).size)
            // The newest new message is a disabled promotion, so the content message is announced.
            assertEquals(listOf("标题b"), notifications.map { it.extras.getString("android.title") })

            file.writeText("[${message("d", "exam", 4)}]")
            // In the parent edition a forced sync that brings new exam message d posts nothing
            // further, so one notification remains.
            AppEditionManager.select(app, AppEdition.PARENT)
            sync(force = true)
            assertEquals(1, notifications.size)
        }
    }

    @Test
    fun failedSyncKeepsTheCache() {
        // Fills the cache directly; with the default unreachable endpoint, the forced sync fails
        // and the cached list stays as it was.
        app.getSharedPreferences("wallcard_marketing_messages", Context.MODE_PRIVATE).edit()
            .putString("cache", "[${message("a", "exam", 1)}]").commit()
        sync(force = true)
        assertEquals(listOf("a"), MarketingMessageManager.messages(app).map { it.id })
    }
}
