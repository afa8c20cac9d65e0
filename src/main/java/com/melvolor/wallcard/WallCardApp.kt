package com.melvolor.wallcard

import android.app.Application
import android.util.Log
import androidx.work.Configuration

class WallCardApp : Application(), Configuration.Provider {
    /**
     * Supplies WorkManager's configuration with logging at INFO and above.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()

    override fun onCreate() {
        super.onCreate()
        val consent = getSharedPreferences("privacy_consent", MODE_PRIVATE)
        // Nothing is scheduled until the stored consent matches this exact version. An older
        // acceptance counts as none.
        if (consent.getString("accepted_version", "") != PrivacyConsentActivity.CONSENT_VERSION) return
        if (ActivationManager.isActivated(this)) {
            // A pending or running auto update is kept, so a process start does not push it back.
            WallpaperScheduler.schedulePeriodicUpdate(this, keepPending = true)
            ActivationManager.validateCachedAsync(this)
        }
    }
}
