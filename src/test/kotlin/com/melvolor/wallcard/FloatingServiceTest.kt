/*
 * Runs FloatingKnowledgeService under Robolectric and checks its overlay through the shadow window
 * manager. Each test starts the service from the intent the app recorded. It then taps, drags,
 * sends actions or advances the main looper's clock, and reads what the overlay's views show.
 * Other checks cover parent supervision with the password activity's answers, and the campaign
 * hint. Every test runs with a licence, subject "hebei" and overlay permission granted.
 */
package com.melvolor.wallcard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatingServiceTest : AppTest() {
    /**
     * Set by runStartedService. send and overlays always act on the most recently built service.
     */
    private lateinit var service: FloatingKnowledgeService

    @Before
    fun allowed() {
        storeLicence()
        SubjectManager.select(app, "hebei")
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Creates the service the way Android would for the intent the app last started it with. */
    private fun runStartedService(): FloatingKnowledgeService {
        // Robolectric only records a started service and does not run it. The test takes the
        // recorded intent and builds the service from it.
        val intent = shadowOf(app as Application).nextStartedService
        assertEquals(FloatingKnowledgeService::class.java.name, intent.component!!.className)
        // create() and then startCommand follow the order Android uses: onCreate first, then
        // onStartCommand.
        service = Robolectric.buildService(FloatingKnowledgeService::class.java, intent).create().startCommand(0, 1).get()
        return service
    }

    private fun send(action: String) = service.onStartCommand(Intent(action), 0, 2)

    /**
     * Keeps only windows that contain overlayCard, so dialogs and other windows are left out.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .filter { it.findViewById<View>(R.id.overlayCard) != null }

    /**
     * single() fails when there is no overlay or more than one, which catches a second window
     * added by mistake.
     */
    private fun overlay() = overlays().single()
    private fun shown(id: Int) = overlay().findViewById<View>(id).visibility == View.VISIBLE
    private fun overlayText(id: Int) = overlay().findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) {
        overlay().findViewById<View>(id).performClick()
        // Runs the main-looper work that the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun drag(id: Int, by: Float) {
        val handle = overlay().findViewById<View>(id)
        // Down at x 0, then move and up at `by`, so the handle moves exactly `by` pixels to the
        // right.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to by, MotionEvent.ACTION_UP to by)) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
    }

    /**
     * Moves the looper's clock forward, which fires delayed runnables such as the collapse.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun popupModeShowsTheCurrentPointAboveOtherApps() {
        DisplayModeManager.select(app, DisplayMode.WALLPAPER)
        KnowledgeRepo.setCurrentCard(app, 2)
        val main = start(MainActivity::class.java)
        main.click(R.id.modePopup)
        runStartedService()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            (overlay().layoutParams as WindowManager.LayoutParams).type)
        assertEquals(KnowledgeRepo.currentPoint(app)!!.studyText(), overlayText(R.id.overlayContent))
        // Five points, none of them mastered yet.
        assertEquals("已掌握 0 · 待背 5", overlayText(R.id.overlayProgress))
        assertTrue(shadowOf(service).isForegroundStopped.not() && shadowOf(service).lastForegroundNotification != null)
    }

    @Test
    fun buttonsChangeTheCurrentCard() {
        startFromOutside()
        assertEquals("点击“下一条”开始背诵", overlayText(R.id.overlayContent))
        tap(R.id.overlayNext)
        waitForWallpaperWork()
        // The worker's SYNC_CURRENT broadcast brings the new point to the card.
        assertEquals(KnowledgeRepo.load(app)[0].studyText(), overlayText(R.id.overlayContent))
        tap(R.id.overlayPrevious)
        // Going back from the first point wraps round to the last one, id 5.
        assertEquals(5, KnowledgeRepo.currentPoint(app)!!.id)
        assertEquals(KnowledgeRepo.currentPoint(app)!!.studyText(), overlayText(R.id.overlayContent))
        tap(R.id.overlayMastered)
        assertEquals(setOf(5), KnowledgeRepo.masteredIds(app))
        waitForWallpaperWork()
        assertEquals("已掌握 1 · 待背 4", overlayText(R.id.overlayProgress))
        // After point 5 is mastered, the current point becomes id 1.
        assertEquals(1, KnowledgeRepo.currentPoint(app)!!.id)
    }

    /** Starts the service as MainActivity does. */
    private fun startFromOutside() {
        androidx.core.content.ContextCompat.startForegroundService(app, Intent(app, FloatingKnowledgeService::class.java))
        runStartedService()
    }

    @Test
    fun cardCollapsesAfterTenSecondsAndFollowsTheActions() {
        startFromOutside()
        // At 9 s the card is still there; one more second reaches the 10 s collapse.
        passSeconds(9)
        assertTrue(shown(R.id.overlayCard))
        assertFalse(shown(R.id.overlayHold))
        passSeconds(1)
        assertTrue(shown(R.id.floatingBall))
        assertFalse(shown(R.id.overlayCard))
        tap(R.id.floatingBall)
        assertTrue(shown(R.id.overlayCard))
        val params = overlay().layoutParams as WindowManager.LayoutParams
        val (x, width) = params.x to params.width
        drag(R.id.overlayDragHandle, 40f)
        // The window's x grows by exactly the distance dragged.
        assertEquals(x + 40, params.x)
        drag(R.id.overlayResizeHandle, 60f)
        // The card grows by exactly the 60 px dragged, which stays above the minimum size.
        assertEquals(width + 60, params.width)
        tap(R.id.overlayLater)
        assertTrue(shown(R.id.floatingBall))

        // setPackage is needed, because the receiver is not exported.
        app.sendBroadcast(Intent("com.melvolor.wallcard.action.SYNC_CURRENT").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(R.id.overlayCard))
        send("com.melvolor.wallcard.action.COLLAPSE_FLOATING")
        assertTrue(shown(R.id.floatingBall))
        // onStartCommand has no case for RESTORE, so it falls through to showing the card.
        send("com.melvolor.wallcard.action.RESTORE_FLOATING")
        assertTrue(shown(R.id.overlayCard))
        send("com.melvolor.wallcard.action.STOP_FLOATING")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Robolectric only records the stop, so the test calls onDestroy itself to check that the
        // window is removed.
        service.onDestroy()
        assertTrue(overlays().isEmpty())

        startFromOutside()
        tap(R.id.overlayClose)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun supervisionSendsCloseThroughTheParentPassword() {
        ParentModeManager.enable(app)
        ParentModeSecurity.setPassword(app, "1234")
        startFromOutside()
        // Under supervision the card is still shown after 30 s, because no collapse was ever
        // posted.
        passSeconds(30)
        assertTrue(shown(R.id.overlayCard))
        tap(R.id.overlayHold)
        assertEquals(ParentGuardActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component!!.className)

        tap(R.id.overlayClose)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // While the password is asked, the window takes no room over its dialog.
        val params = overlay().layoutParams as WindowManager.LayoutParams
        overlay().measure(0, 0)
        // Both sizes are WRAP_CONTENT, and measuring with unspecified specs gives 0×0 because card
        // and ball are both hidden.
        assertEquals(listOf(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0),
            listOf(params.width, params.height, overlay().measuredWidth, overlay().measuredHeight))
        val ask = shadowOf(app as Application).nextStartedActivity
        assertEquals("com.melvolor.wallcard.action.STOP_FLOATING", ask.getStringExtra(ParentOverlayPasswordActivity.EXTRA_ACTION))

        // A wrong password keeps the dialog; the right one sends the action on to the service.
        val check = Robolectric.buildActivity(ParentOverlayPasswordActivity::class.java, ask).setup().get()
        val input = dialogInput()
        input.setText("0000")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(check.isFinishing)
        input.setText("1234")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(check.isFinishing)
        // Once the right password is entered, the service is started again with the STOP action.
        assertEquals("com.melvolor.wallcard.action.STOP_FLOATING", shadowOf(app as Application).nextStartedService.action)

        // Cancelling a collapse check restores the card instead.
        tap(R.id.overlayLater)
        val collapse = shadowOf(app as Application).nextStartedActivity
        Robolectric.buildActivity(ParentOverlayPasswordActivity::class.java, collapse).setup()
        // Cancelling sends RESTORE. The test delivers it to the service by hand.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        val restore = shadowOf(app as Application).nextStartedService
        assertEquals("com.melvolor.wallcard.action.RESTORE_FLOATING", restore.action)
        service.onStartCommand(restore, 0, 3)
        // A height above 0 shows that the card's size replaced WRAP_CONTENT, which is -2.
        assertTrue(shown(R.id.overlayCard) && params.height > 0)
    }

    @Test
    fun campaignHintShowsOncePerDay() {
        // Seeds the message cache with one message for subject "hebei".
        app.getSharedPreferences("wallcard_marketing_messages", Context.MODE_PRIVATE).edit().putString("cache",
            """[{"id":"m1","title":"冲刺提醒","body":"b","type":"exam","subject":"hebei","publishedAt":1}]""").commit()
        startFromOutside()
        assertTrue(shown(R.id.overlayCampaignHint))
        assertTrue(overlayText(R.id.overlayCampaignHint).startsWith("冲刺提醒"))
        send("com.melvolor.wallcard.action.RESTORE_FLOATING")
        // The RESTORE renders the card again, and the hint stays hidden because it was marked
        // shown the first time.
        assertFalse(shown(R.id.overlayCampaignHint))
    }
}
