/*
 * Shows the current study point on home-screen widgets and handles the widget's three buttons.
 * onUpdate and updateAll both redraw each widget id through updateWidget. updateWidget reads the
 * current point and the mastered and total counts from KnowledgeRepo, then attaches broadcast
 * PendingIntents that come back to this provider's onReceive. onReceive acts on a button only when
 * ActivationManager reports the app as activated; otherwise it only redraws. Each button handler
 * first changes the repo or the wallpaper and then redraws, so the widget shows the new state.
 */
package com.melvolor.wallcard

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class StudyWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, appWidgetManager, it) }
    }

    /**
     * The base class runs first so it can still dispatch the standard widget broadcasts, such as
     * updates to onUpdate; the custom button actions are handled in the when below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // When the app is not activated, a button press changes nothing and only redraws the
        // widget.
        if (!ActivationManager.isActivated(context)) {
            updateAll(context)
            return
        }
        when (intent.action) {
            ACTION_NEXT -> {
                WallpaperScheduler.triggerNow(context)
                updateAll(context)
            }
            // The point is marked mastered before the wallpaper is triggered, so the trigger runs
            // after the repo has changed.
            ACTION_MASTERED -> {
                KnowledgeRepo.markCurrentMastered(context)
                WallpaperScheduler.triggerNow(context)
                updateAll(context)
            }
            // The repo steps back first, so renderCurrent draws the point just selected rather
            // than the one it replaced.
            ACTION_PREVIOUS -> {
                KnowledgeRepo.previousPoint(context)
                WallpaperScheduler.renderCurrent(context)
                updateAll(context)
            }
        }
    }

    companion object {
        private const val ACTION_NEXT = "com.melvolor.wallcard.action.NEXT_CARD"
        private const val ACTION_MASTERED = "com.melvolor.wallcard.action.MARK_MASTERED"
        private const val ACTION_PREVIOUS = "com.melvolor.wallcard.action.PREVIOUS_CARD"

        /**
         * Looks up every placed instance of this provider; with none placed, the id array is empty
         * and nothing is drawn.
         */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, StudyWidgetProvider::class.java))
            ids.forEach { updateWidget(context, manager, it) }
        }

        private fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_study)
            val point = KnowledgeRepo.currentPoint(context)
            val total = KnowledgeRepo.total(context)
            val mastered = KnowledgeRepo.masteredCount(context)

            // A null current point shows the fixed prompt text instead of a study text.
            views.setTextViewText(R.id.widgetContent, point?.studyText() ?: "点击“下一条”开始背诵")
            // The pending count is derived as total minus mastered: 120 total with 45 mastered
            // shows 75 pending.
            views.setTextViewText(R.id.widgetProgress, "已掌握 $mastered · 待背 ${total - mastered}")
            views.setOnClickPendingIntent(R.id.widgetMastered, actionIntent(context, ACTION_MASTERED))
            views.setOnClickPendingIntent(R.id.widgetNext, actionIntent(context, ACTION_NEXT))
            views.setOnClickPendingIntent(R.id.widgetPrevious, actionIntent(context, ACTION_PREVIOUS))

            val openIntent = PendingIntent.getActivity(
                context,
                3,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Tapping the content area opens MainActivity rather than sending a button broadcast.
            views.setOnClickPendingIntent(R.id.widgetContent, openIntent)
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * Each action gets its own request code from its hashCode, and the explicit component
         * sends the broadcast back to this provider.
         */
        private fun actionIntent(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                Intent(context, StudyWidgetProvider::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
    }
}
