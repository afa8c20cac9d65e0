/*
 * Keeps automatic wallpaper updates running as a chain of one-time WorkManager requests under a
 * single unique name, each delayed by the stored interval. After an auto run finishes, the worker
 * calls enqueueNextAuto, which adds the next request to the same chain. setIntervalMinutes saves a
 * new interval and restarts the chain. triggerNow and renderCurrent enqueue untimed, tagged
 * requests outside the chain. cancelAll removes the chain and every tagged request.
 */
package com.melvolor.wallcard

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melvolor.wallcard.service.WallpaperWorker
import java.util.concurrent.TimeUnit

object WallpaperScheduler {
    private const val WORK_NAME = "wallpaper_auto_update"
    private const val PREFS = "wallpaper_settings"
    private const val KEY_INTERVAL = "interval_minutes"

    /**
     * 设置定时更新（基于 WorkManager 单次任务排队，每次自动更新完成后再排队下一次）。
     */
    fun schedulePeriodicUpdate(ctx: Context, keepPending: Boolean = false) {
        val wm = WorkManager.getInstance(ctx)
        // Work under the name "wallpaper_periodic_update" is cancelled on every call, apart from
        // WORK_NAME, so it never runs alongside this chain.
        wm.cancelUniqueWork("wallpaper_periodic_update")
        if (keepPending) {
            // KEEP enqueues only when no auto run is pending or running.
            wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, autoRequest(ctx))
            return
        }
        // Cancelling and then using REPLACE drops the pending delayed run, so a new interval
        // counts from now: switching from 15 to 5 gives the next run 5 minutes after this call.
        wm.cancelUniqueWork(WORK_NAME)
        wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, autoRequest(ctx))
    }

    /**
     * 关闭定时时连同排队中的自动、立即和同步任务一并清理。
     */
    fun cancelAll(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelUniqueWork("wallpaper_periodic_update")
        wm.cancelUniqueWork(WORK_NAME)
        wm.cancelAllWorkByTag("wallpaper_auto")
        wm.cancelAllWorkByTag("wallpaper_immediate")
        wm.cancelAllWorkByTag("wallpaper_sync_current")
    }

    /**
     * 保存定时间隔（分钟，仅允许 5/10/15）并立即重排唯一自动任务。
     */
    fun setIntervalMinutes(ctx: Context, minutes: Int) {
        // Any other value throws IllegalArgumentException before anything is saved or rescheduled.
        require(minutes in setOf(5, 10, 15))
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_INTERVAL, minutes).apply()
        schedulePeriodicUpdate(ctx)
    }

    /**
     * Returns 15 when no interval has been saved yet.
     */
    fun intervalMinutes(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_INTERVAL, 15)

    /** 排队下一次自动更新（以 APPEND_OR_REPLACE 追加到唯一自动任务链）。 */
    fun enqueueNextAuto(ctx: Context) {
        // With APPEND_OR_REPLACE, a request made while the chain's current work is still running
        // is appended after it; if that work failed or was cancelled, a new chain replaces it.
        WorkManager.getInstance(ctx)
            .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, autoRequest(ctx))
            .enqueue()
    }

    /** 构建走定时间隔的自动更新单次请求。 */
    private fun autoRequest(ctx: Context) =
        OneTimeWorkRequestBuilder<WallpaperWorker>()
            .setInitialDelay(intervalMinutes(ctx).toLong(), TimeUnit.MINUTES)
            .setInputData(workDataOf("advance" to true, "auto" to true)) // 推进卡片并在完成后排队下一次
            .addTag("wallpaper_auto")
            .build()

    /** 立即触发一次壁纸更新（会推进当前卡片）。 */
    fun triggerNow(ctx: Context) {
        // No unique name is used, so each call enqueues another request and leaves the auto chain
        // alone.
        val request = OneTimeWorkRequestBuilder<WallpaperWorker>()
            .setInputData(workDataOf("advance" to true, "auto" to false)) // 立即更新，不排队下一次
            .addTag("wallpaper_immediate")
            .build()
        WorkManager.getInstance(ctx).enqueue(request)
    }

    /** 仅重绘当前卡片（不推进游标，也不排队下一次自动更新）。 */
    fun renderCurrent(ctx: Context) {
        val request = OneTimeWorkRequestBuilder<WallpaperWorker>()
            .setInputData(workDataOf("advance" to false, "auto" to false))
            .addTag("wallpaper_sync_current")
            .build()
        WorkManager.getInstance(ctx).enqueue(request)
    }
}
