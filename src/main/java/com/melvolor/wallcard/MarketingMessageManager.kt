/*
 * Keeps server-pushed messages in private shared preferences as a raw JSON cache, together with
 * per-message read, dismissed and overlay-hint flags and three per-category opt-in switches. sync
 * fetches the list on one background thread at most every six hours unless forced. It replaces the
 * cache and notifies about the newest allowed message whose id was not cached before. messages,
 * unreadCount and activeForCurrentSubject reparse the cache on every call, so they reflect the
 * last successful sync. The parent edition gets no active message, overlay hints or notifications.
 */
package com.melvolor.wallcard

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object MarketingMessageManager {
    private const val PREFS = "wallcard_marketing_messages"
    private const val CHANNEL_ID = "knowledge_float_updates"
    /**
     * Syncs queued here run one after another, so one sync's read of existing ids and its cache
     * write never interleave with another's.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun messages(ctx: Context): List<MarketingMessage> {
        // The cache holds the server array as received; parse drops entries without an id or title
        // on each read.
        val cached = prefs(ctx).getString("cache", null)
        return if (cached != null) parse(JSONArray(cached)) else emptyList()
    }

    fun activeForCurrentSubject(ctx: Context): MarketingMessage? {
        if (AppEditionManager.current(ctx) == AppEdition.PARENT) return null
        val subjectId = SubjectManager.current(ctx).id
        // The subject must match exactly, or be "all" (also the parse default). Returns the newest
        // undismissed message, or null if none.
        return messages(ctx).filter { it.subject == subjectId || it.subject == "all" }
            .filter { !isDismissed(ctx, it.id) }
            .maxByOrNull { it.publishedAt }
    }

    /**
     * Counts across all subjects and types, ignoring edition and category switches.
     */
    fun unreadCount(ctx: Context): Int {
        return messages(ctx).count { !isRead(ctx, it.id) && !isDismissed(ctx, it.id) }
    }
    /**
     * Flags are keyed by message id and nothing here removes them, so they outlive cache
     * replacement and apply again if the same id returns.
     */
    fun markRead(ctx: Context, id: String) = prefs(ctx).edit().putBoolean("read_$id", true).apply()
    fun dismiss(ctx: Context, id: String) = prefs(ctx).edit().putBoolean("dismissed_$id", true).apply()
    fun isRead(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("read_$id", false)
    fun isDismissed(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("dismissed_$id", false)

    /**
     * Each category reads as enabled until setPreference stores false under the same key.
     */
    fun examRemindersEnabled(ctx: Context) = prefs(ctx).getBoolean("exam_enabled", true)
    fun contentUpdatesEnabled(ctx: Context) = prefs(ctx).getBoolean("content_enabled", true)
    fun promotionsEnabled(ctx: Context) = prefs(ctx).getBoolean("promotion_enabled", true)
    fun setPreference(ctx: Context, key: String, enabled: Boolean) = prefs(ctx).edit().putBoolean(key, enabled).apply()

    /**
     * Any type other than "exam" or "content", including unknown ones, is governed by the
     * promotions switch.
     */
    private fun allowed(ctx: Context, message: MarketingMessage) = when (message.type) {
        "exam" -> examRemindersEnabled(ctx)
        "content" -> contentUpdatesEnabled(ctx)
        else -> promotionsEnabled(ctx)
    }

    /**
     * The callback runs on the caller's thread when the throttle skips the sync, otherwise on the
     * executor thread after either success or failure.
     */
    fun sync(ctx: Context, force: Boolean = false, callback: (() -> Unit)? = null) {
        val appCtx = ctx.applicationContext
        val lastSync = prefs(appCtx).getLong("last_sync", 0L)
        // The window is 6*60*60*1000 = 21,600,000 ms; a missing last_sync reads 0, so the first
        // call always fetches.
        if (!force && System.currentTimeMillis() - lastSync < 6 * 60 * 60 * 1000L) {
            callback?.invoke(); return
        }
        executor.execute {
            // Any exception or a false "ok" becomes a failure, leaving the cache and last_sync
            // unchanged so the next call fetches again.
            val result = runCatching {
                val payload = JSONObject().put("action", "marketingMessages")
                val response = UserManager.post(ActivationManager.addLicense(payload, appCtx))
                if (!response.optBoolean("ok")) error("message sync failed")
                // A missing "messages" array is treated as empty, which clears the cache when
                // written.
                response.optJSONArray("messages") ?: JSONArray()
            }
            result.onSuccess { array ->
                val existingIds = messages(appCtx).map { it.id }.toSet()
                val fresh = parse(array)
                prefs(appCtx).edit().putString("cache", array.toString()).putLong("last_sync", System.currentTimeMillis()).apply()
                // Example: cached {a, b}, fresh {b, c, d}, c a disabled promotion: only d is
                // notified. At most one notification per sync, the newest by publishedAt.
                val newMessage = fresh.filter { it.id !in existingIds }
                    .filter { allowed(appCtx, it) }
                    .maxByOrNull { it.publishedAt }
                // No notification on the very first sync, when nothing was cached yet
                if (existingIds.isNotEmpty() && newMessage != null &&
                    AppEditionManager.current(appCtx) != AppEdition.PARENT) {
                    showNotification(appCtx, newMessage)
                }
            }
            callback?.invoke()
        }
    }

    /**
     * A never-shown message reads 0 and passes at once. After markOverlayHintShown it waits 24
     * hours (86,400,000 ms). Read or dismissed state is not checked.
     */
    fun shouldShowOverlayHint(ctx: Context, message: MarketingMessage): Boolean {
        if (AppEditionManager.current(ctx) == AppEdition.PARENT || !allowed(ctx, message)) return false
        return System.currentTimeMillis() - prefs(ctx).getLong("overlay_${message.id}", 0L) >= 24 * 60 * 60 * 1000L
    }

    fun markOverlayHintShown(ctx: Context, id: String) {
        prefs(ctx).edit().putLong("overlay_$id", System.currentTimeMillis()).apply()
    }

    private fun showNotification(ctx: Context, message: MarketingMessage) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created on every call. Android leaves an existing channel's user settings
        // in place.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "考试与知识包提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "可在知识浮窗的消息设置中分别关闭考试、内容或优惠提醒"
        })
        val intent = Intent(ctx, MessageCenterActivity::class.java).putExtra("message_id", message.id)
        // The id's hash is the request code and the notification id, so each message gets its own
        // intent and slot, and reposting an id replaces its notification.
        val pending = PendingIntent.getActivity(ctx, message.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.notify(message.id.hashCode(), NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(message.title)
            .setContentText(message.body).setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setContentIntent(pending).setAutoCancel(true).build())
    }

    /**
     * Non-object entries and those with a blank id or title are skipped. Missing fields default:
     * cta to a fixed label, type "promotion", subject "all", publishedAt 0.
     */
    private fun parse(array: JSONArray): List<MarketingMessage> = buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val id = o.optString("id"); val title = o.optString("title")
            if (id.isNotBlank() && title.isNotBlank())
                add(MarketingMessage(id, title, o.optString("body"), o.optString("cta", "查看详情"),
                    o.optString("type", "promotion"), o.optString("subject", "all"), o.optLong("publishedAt", 0)))
        }
    }

    private fun toJson(item: MarketingMessage): JSONObject = JSONObject().put("id", item.id)
        .put("title", item.title).put("body", item.body).put("cta", item.cta)
        .put("type", item.type).put("subject", item.subject).put("publishedAt", item.publishedAt)

    private fun demoMessages(): List<MarketingMessage> = listOf(
        MarketingMessage("hebei-core-preview-2026", "考前冲刺，把时间留给真正重要的考点",
            "河北专升本核心知识包即将上线。精选高频得分点，适合考试临近、复习时间不足的同学。是否购买完全由你决定。",
            "了解核心知识包", "content", "hebei", 1_786_118_400_000),
        MarketingMessage("message-center-welcome", "消息中心已上线",
            "考试提醒、知识包更新和优惠活动会分类展示；你可以随时关闭任意一类通知。",
            "我知道了", "content", "all", 1_786_032_000_000)
    )
}
