/*
 * Runs a forced message sync for WorkManager and blocks the worker thread until the sync callback
 * fires, retrying the work if that takes longer than 15 seconds.
 */
package com.melvolor.wallcard

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MarketingSyncWorker(
    ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {
    override fun doWork(): Result {
        val finished = CountDownLatch(1)
        MarketingMessageManager.sync(applicationContext, force = true) {
            finished.countDown()
        }
        // The callback also fires when the fetch fails, so only a timeout leads to retry.
        return if (finished.await(15, TimeUnit.SECONDS)) Result.success() else Result.retry()
    }
}
