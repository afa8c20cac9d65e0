/*
 * Runs a foreground service that holds one overlay window above other apps and switches it between
 * a full card and a small ball. window() adds that window the first time it is needed and binds
 * its buttons and drag handles. After that, showCard and showBall only change which child is
 * visible and resize the shared LayoutParams. Start intents, the sync broadcast, button taps and a
 * main-looper timer all lead to these two methods. onCreate must run first, because it sets
 * windowManager, starts the foreground notification and registers the receiver that onDestroy
 * later unregisters.
 */
package com.melvolor.wallcard

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the current knowledge point in a floating window above other apps. The card collapses into
 * a ball 10 seconds after it shows; with parent supervision on it stays until the parent password
 * hides or closes it through ParentOverlayPasswordActivity.
 */
class FloatingKnowledgeService : Service() {
    /**
     * Set in onCreate. Every window call goes through it, so nothing may touch the overlay before
     * onCreate has run.
     */
    private lateinit var windowManager: WindowManager
    /**
     * window() creates this one object, and showCard, showBall and the drag handlers then change
     * it in place. Each change takes effect only after updateViewLayout. As a lateinit property,
     * reading it before window() has run throws.
     */
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Null until window() adds the overlay, and set back to null in onDestroy after the view is
     * removed. window() uses it to decide whether it must add a view.
     */
    private var root: View? = null
    /**
     * Pixel size of the expanded card. window() sets it from dp, the resize handle changes it, and
     * showCard copies it back into params after showBall has switched them to WRAP_CONTENT. This
     * keeps a resized card at its new size after it collapses.
     */
    private var cardWidth = 0
    private var cardHeight = 0
    /**
     * Tied to the main looper, so the collapse runs on the thread that owns the overlay's views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so that removeCallbacks(collapse) can cancel a pending collapse before
     * a new one is posted.
     */
    private val collapse = Runnable { showBall() }

    /** WallpaperWorker announces each new card, which shows the card again with that point. */
    private val syncReceiver = object : BroadcastReceiver() {
        // Showing the card here also cancels and restarts the collapse timer.
        override fun onReceive(context: Context, intent: Intent) = showCard()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WindowManager::class.java)
        val manager = getSystemService(NotificationManager::class.java)
        // On Android 8 and later the channel has to exist before the notification can be posted.
        // Creating it again on a later onCreate does nothing new.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "知识悬浮窗", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("知识悬浮窗运行中")
            .setContentText("当前知识点显示在其他应用上层")
            .setOngoing(true)
            .build()
        // Called during onCreate because callers start the service with startForegroundService,
        // which requires startForeground soon after. The special-use type is passed only on SDK 34
        // and above; older versions get 0.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        )
        // Not exported, so only broadcasts addressed to this app's package reach it.
        ContextCompat.registerReceiver(this, syncReceiver, IntentFilter(ACTION_SYNC), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the intent is null. That case falls through to the else branch
        // and shows the card.
        when (intent?.action) {
            ACTION_STOP -> {
                // Not sticky, so the system does not bring the service back after this requested
                // stop. The window itself is removed in onDestroy.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_COLLAPSE -> showBall()
            // RESTORE and a plain start both show the card.
            else -> showCard()
        }
        // Sticky, so if the process is killed the service comes back with a null intent and shows
        // the card again.
        return START_STICKY
    }

    override fun onDestroy() {
        // This comes first so that a pending collapse cannot run later: showBall would call
        // window() and, with root already null, add a new overlay.
        handler.removeCallbacks(collapse)
        unregisterReceiver(syncReceiver)
        root?.let { windowManager.removeView(it) }
        root = null
        super.onDestroy()
    }

    /**
     * Checked fresh on every call, so turning parent mode on or off takes effect at the next
     * showCard, drag or tap.
     */
    private fun supervised() = ParentModeManager.isEnabled(this)

    /** Shows the card with the current point; the 10 s collapse starts again, unless supervised. */
    private fun showCard() {
        // Called first so that the view, params and cardWidth/cardHeight all exist before they are
        // used below.
        val view = window()
        // Cancels any earlier timer, so each showing of the card gets the full delay.
        handler.removeCallbacks(collapse)
        view.findViewById<View>(R.id.floatingBall).visibility = View.GONE
        view.findViewById<View>(R.id.overlayCard).visibility = View.VISIBLE
        view.findViewById<View>(R.id.overlayHold).visibility = if (supervised()) View.VISIBLE else View.GONE
        // Brings back the card's last size, replacing the WRAP_CONTENT that showBall set.
        params.width = cardWidth
        params.height = cardHeight
        windowManager.updateViewLayout(view, params)
        render(view)
        if (!supervised()) handler.postDelayed(collapse, COLLAPSE_DELAY_MS)
    }

    private fun showBall() {
        val view = window()
        handler.removeCallbacks(collapse)
        view.findViewById<View>(R.id.overlayCard).visibility = View.GONE
        view.findViewById<View>(R.id.floatingBall).visibility = View.VISIBLE
        // WRAP_CONTENT lets the window shrink to the size of the ball.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        windowManager.updateViewLayout(view, params)
    }

    /**
     * Hides the card, and the ball too, so the window takes no room over the password dialog;
     * the parent password decides, and a cancel restores the card.
     */
    private fun askParent(action: String) {
        // showBall cancels the timer and switches the window to WRAP_CONTENT. Once the ball is
        // hidden as well, nothing inside is visible, so the window measures 0×0.
        showBall()
        window().findViewById<View>(R.id.floatingBall).visibility = View.GONE
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(
            Intent(this, ParentOverlayPasswordActivity::class.java)
                .putExtra(ParentOverlayPasswordActivity.EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun render(view: View) {
        // Remaining is total minus mastered. For example, 5 points with 1 mastered gives "已掌握 1 ·
        // 待背 4".
        val total = KnowledgeRepo.total(this)
        val mastered = KnowledgeRepo.masteredCount(this)
        view.findViewById<TextView>(R.id.overlayContent).text =
            KnowledgeRepo.currentPoint(this)?.studyText() ?: "点击“下一条”开始背诵"
        view.findViewById<TextView>(R.id.overlayProgress).text = "已掌握 $mastered · 待背 ${total - mastered}"
        val hint = view.findViewById<TextView>(R.id.overlayCampaignHint)
        val message = MarketingMessageManager.activeForCurrentSubject(this)
        // The hint is marked as shown as soon as it appears. A later render under the same
        // conditions can then hide it, so a RESTORE right after the first showing leaves it
        // hidden.
        if (message != null && MarketingMessageManager.shouldShowOverlayHint(this, message)) {
            hint.text = "${message.title}（可在消息中心查看）"
            hint.visibility = View.VISIBLE
            MarketingMessageManager.markOverlayHintShown(this, message.id)
        } else {
            hint.visibility = View.GONE
        }
    }

    /** Adds the overlay window on first use and binds its controls. */
    private fun window(): View {
        // After the first call this just returns the existing view, so the overlay is added only
        // once.
        root?.let { return it }
        val density = resources.displayMetrics.density
        // Converts dp to pixels. At density 3.0 the card starts at 900×840 px.
        cardWidth = (300 * density).toInt()
        cardHeight = (280 * density).toInt()
        params = WindowManager.LayoutParams(
            cardWidth, cardHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|START gravity, x and y are offsets from the top-left corner, and these are
            // the values the drag handle changes.
            gravity = Gravity.TOP or Gravity.START
            x = (16 * density).toInt()
            y = (120 * density).toInt()
        }
        // The parent is null because the window manager, not a view group, holds this view.
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_knowledge, null)
        windowManager.addView(view, params)
        root = view

        // Steps back in the repository, redraws the wallpaper and widgets, and then shows the card
        // with the new point straight away.
        view.findViewById<View>(R.id.overlayPrevious).setOnClickListener {
            KnowledgeRepo.previousPoint(this)
            WallpaperScheduler.renderCurrent(this)
            StudyWidgetProvider.updateAll(this)
            showCard()
        }
        // The card is shown at once with whatever point is current. It is refreshed again when the
        // worker's sync broadcast arrives.
        view.findViewById<View>(R.id.overlayNext).setOnClickListener {
            WallpaperScheduler.triggerNow(this)
            StudyWidgetProvider.updateAll(this)
            showCard()
        }
        view.findViewById<View>(R.id.overlayMastered).setOnClickListener {
            // The current point is marked mastered before the next one is triggered.
            KnowledgeRepo.markCurrentMastered(this)
            WallpaperScheduler.triggerNow(this)
            StudyWidgetProvider.updateAll(this)
            showCard()
        }
        view.findViewById<View>(R.id.overlayLater).setOnClickListener {
            // Under supervision, the action constant goes to the password dialog, which sends it
            // back to onStartCommand once it has been allowed.
            if (supervised()) askParent(ACTION_COLLAPSE) else showBall()
        }
        view.findViewById<View>(R.id.overlayClose).setOnClickListener {
            if (supervised()) askParent(ACTION_STOP) else stopSelf()
        }
        view.findViewById<View>(R.id.overlayHold).setOnClickListener {
            startActivity(Intent(this, ParentGuardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        view.findViewById<View>(R.id.floatingBall).setOnClickListener { showCard() }
        // Moves the window. At ACTION_DOWN the handler reads the window's x and y, and each later
        // move writes back those values plus the finger offset.
        view.findViewById<View>(R.id.overlayDragHandle).setOnTouchListener(dragListener({ params.x to params.y }) { x, y ->
            params.x = x
            params.y = y
        })
        view.findViewById<View>(R.id.overlayResizeHandle).setOnTouchListener(dragListener({ cardWidth to cardHeight }) { w, h ->
            cardWidth = w.coerceAtLeast((200 * density).toInt())
            cardHeight = h.coerceAtLeast((160 * density).toInt())
            params.width = cardWidth
            params.height = cardHeight
        })
        return view
    }

    /**
     * Follows a finger from where it went down: move gets start's pair (the window position or the
     * card size) plus the distance moved, and the window is laid out again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun dragListener(start: () -> Pair<Int, Int>, move: (Int, Int) -> Unit): View.OnTouchListener {
        // Each call creates its own down point and start pair, so the two handles keep separate
        // state.
        var downX = 0f
        var downY = 0f
        var from = 0 to 0
        return View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    // The start pair is read once per gesture. Every MOVE adds the total offset to
                    // that start value, so offsets do not add up from one move to the next.
                    from = start()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Cancels the collapse so the card cannot fold up while it is being dragged.
                    handler.removeCallbacks(collapse)
                    // Example: x was 48 at ACTION_DOWN and the finger has moved 40 px right, so
                    // move receives 88.
                    move(from.first + (event.rawX - downX).toInt(), from.second + (event.rawY - downY).toInt())
                    root?.let { windowManager.updateViewLayout(it, params) }
                }
                // The 10 s collapse starts again when the finger is lifted, unless supervision is
                // on.
                MotionEvent.ACTION_UP -> if (!supervised()) handler.postDelayed(collapse, COLLAPSE_DELAY_MS)
            }
            // Returning true consumes ACTION_DOWN, which the handle needs in order to receive the
            // MOVE and UP events that follow.
            true
        }
    }

    companion object {
        private const val CHANNEL_ID = "floating_knowledge"
        private const val NOTIFICATION_ID = 2027
        private const val COLLAPSE_DELAY_MS = 10_000L
        /**
         * STOP and COLLAPSE come back to the service as intent actions, either directly or through
         * the password dialog's EXTRA_ACTION. Any other action, RESTORE included, shows the card.
         */
        private const val ACTION_STOP = "com.melvolor.wallcard.action.STOP_FLOATING"
        private const val ACTION_COLLAPSE = "com.melvolor.wallcard.action.COLLAPSE_FLOATING"
        /**
         * The worker broadcasts this action. It reaches syncReceiver only when the sender
         * addresses this package.
         */
        private const val ACTION_SYNC = "com.melvolor.wallcard.action.SYNC_CURRENT"
    }
}
