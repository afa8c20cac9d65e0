/*
 * Checks ActivationManager's licence rules by editing its "wallcard_activation" preferences
 * directly. Without a licence, MainActivity sends the user to activation. An expired licence is
 * wiped and its wallpaper work cancelled. A clock set back too far is refused without wiping. A
 * server refusal clears the licence, and an unreachable server is tolerated for three days. On app
 * start, work is scheduled only after consent, and a recheck follows.
 */
package com.melvolor.wallcard

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceTest : AppTest() {
    /**
     * A getter, so the preferences are looked up again on every use.
     */
    private val licence get() = app.getSharedPreferences("wallcard_activation", Context.MODE_PRIVATE)

    private fun check(): Boolean {
        var answer: Boolean? = null
        // The answer comes through a callback, and waitUntil polls until it has been set.
        ActivationManager.validateCachedAsync(app) { answer = it }
        waitUntil { answer != null }
        return answer!!
    }

    @Test
    fun mainWithoutLicenceOpensActivation() {
        val main = start(MainActivity::class.java)
        assertEquals(ActivationActivity::class.java.name, main.nextStarted().component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiryWipesTheLicenceAndStopsWallpaperWork() {
        storeLicence()
        WallpaperScheduler.schedulePeriodicUpdate(app)
        // Puts the expiry 1 ms in the past.
        licence.edit().putLong("expires_at", System.currentTimeMillis() - 1).commit()
        assertFalse(ActivationManager.isActivated(app))
        assertNull(licence.getString("license_token", null))
        val auto = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get()
        assertTrue(auto.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun clockSetBackRefusesWithoutWiping() {
        storeLicence()
        val now = System.currentTimeMillis()
        // A recorded time 11 minutes ahead of now is refused but the token is kept; 9 minutes
        // ahead is accepted. The tolerance therefore lies between those two.
        licence.edit().putLong("max_local_time", now + 11 * 60_000L).commit()
        assertFalse(ActivationManager.isActivated(app))
        assertEquals("test-token", licence.getString("license_token", null))
        licence.edit().putLong("max_local_time", now + 9 * 60_000L).commit()
        assertTrue(ActivationManager.isActivated(app))
    }

    @Test
    fun serverRefusalClearsTheLicence() = startServer().use {
        storeLicence()
        assertFalse(check())
        assertFalse(ActivationManager.isActivated(app))
    }

    @Test
    fun unreachableServerKeepsTheLicenceOnlyWithinThreeDays() {
        storeLicence()
        // With no server and a recent last check, the licence is still accepted.
        assertTrue(check())
        assertTrue(ActivationManager.isActivated(app))
        // A last check four days ago is past the three-day allowance, so the answer is false.
        licence.edit().putLong("last_server_check", System.currentTimeMillis() - 4 * 86_400_000L).commit()
        assertFalse(check())
        // An unanswered check never wipes the licence itself.
        assertTrue(ActivationManager.isActivated(app))
    }

    @Test
    fun appStartWithConsentAndLicenceSchedulesAndRechecks() {
        storeLicence()
        (app as WallCardApp).onCreate()
        // Without consent, onCreate schedules no wallpaper work.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get().isEmpty())
        acceptConsent()
        (app as WallCardApp).onCreate()
        val auto = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get()
        assertEquals(WorkInfo.State.ENQUEUED, auto.single().state)
        // A later process start, such as the one that runs this work, keeps it and its delay.
        (app as WallCardApp).onCreate()
        // The work keeps the same id, which shows that a later start did not replace it.
        assertEquals(auto.single().id, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get().single().id)
        // The stand-in refuses the recheck, which clears the licence.
        startServer().use {
            (app as WallCardApp).onCreate()
            waitUntil { licence.getString("license_token", null) == null }
        }
    }
}
