/*
 * Robolectric tests run the wallpaper work through WorkManager's test driver and read back what
 * the shadowed WallpaperManager was given. Before each test a licence is stored and the "hebei"
 * subject is selected. Each test then schedules work through WallpaperScheduler, waits for it to
 * finish, and checks KnowledgeRepo's current point and the system wallpaper bitmap.
 */
package com.melvolor.wallcard

import android.app.WallpaperManager
import android.graphics.Bitmap
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WallpaperTest : AppTest() {
    /**
     * A getter, so each read takes a fresh shadow of the manager for the app.
     */
    private val wallpaper get() = shadowOf(WallpaperManager.getInstance(app))

    @Before
    fun licensed() {
        storeLicence()
        SubjectManager.select(app, "hebei")
    }

    /**
     * Looks the automatic chain up by its unique name, so a finished run and the one it queued are
     * listed together.
     */
    private fun autoWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get()

    @Test
    fun autoRunSetsTheWallpaperAndQueuesTheNext() {
        WallpaperScheduler.setIntervalMinutes(app, 10)
        val first = autoWork().single()
        // Marks the first run's initial delay as met, so it runs now instead of after the 10
        // minutes.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(first.id)
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(first.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(first.id).get()!!.state)
        assertEquals(1, KnowledgeRepo.currentPoint(app)!!.id)
        val set = wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        assertEquals(1080 to 2400, set.width to set.height)
        // The chain goes on with the next automatic run, waiting for the stored interval.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.SUCCEEDED), autoWork().map { it.state }.sorted())
    }

    @Test
    fun renderKeepsTheCard() {
        WallpaperScheduler.triggerNow(app)
        waitForWallpaperWork()
        // The first triggered run picks point 1; the redraw below must leave it at 1 rather than
        // move on.
        assertEquals(1, KnowledgeRepo.currentPoint(app)!!.id)
        WallpaperScheduler.renderCurrent(app)
        waitForWallpaperWork()
        assertEquals(1, KnowledgeRepo.currentPoint(app)!!.id)
        assertNotNull(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun allMasteredLeavesTheWallpaperAlone() {
        KnowledgeRepo.load(app).forEach { KnowledgeRepo.setMastered(app, it.id, true) }
        WallpaperScheduler.triggerNow(app)
        waitForWallpaperWork()
        // With every point mastered there is no current point, so no bitmap is ever set.
        assertEquals(null, KnowledgeRepo.currentPoint(app))
        assertEquals(null, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun clearedLicenceAndPopupOnlyPutTheOriginalBack() {
        // Robolectric cannot hand out the current wallpaper as a drawable, so the backup the worker
        // would make is written here.
        File(app.filesDir, "wallpaper_before_wallcard.png").outputStream().use {
            // At 4 pixels wide, the backup is told apart from the 1080-wide card by width alone.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        WallpaperScheduler.triggerNow(app)
        waitForWallpaperWork()
        assertEquals(1080, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        ActivationManager.clear(app)
        // Checked right after clear, with no wait for work.
        assertEquals(4, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)

        storeLicence()
        WallpaperScheduler.triggerNow(app)
        waitForWallpaperWork()
        assertEquals(1080, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        DisplayModeManager.select(app, DisplayMode.POPUP)
        start(MainActivity::class.java)
        // Popup mode plus opening MainActivity brings back the 4-pixel backup.
        assertEquals(4, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
    }
}
