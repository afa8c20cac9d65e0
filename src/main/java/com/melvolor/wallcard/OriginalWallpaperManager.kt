/*
 * Keeps a one-time PNG copy of the system wallpaper in app storage and can put it back later.
 * initialize decides once whether backups are allowed, and both backupIfNeeded and restore call it
 * first. restore applies the saved file or, if there is none, clears to the default, then
 * re-enables backups.
 */
package com.melvolor.wallcard

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

import java.io.File

object OriginalWallpaperManager {
    private const val PREFS = "original_wallpaper_state"
    private const val KEY_INITIALIZED = "initialized_v1"
    private const val KEY_ALLOW_BACKUP = "allow_backup"
    private const val BACKUP_FILE = "wallpaper_before_wallcard.png"

    private fun backupFile(ctx: Context) = File(ctx.filesDir, BACKUP_FILE)

    fun initialize(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The initialized flag makes this decision run once; afterwards only restore changes
        // allow_backup.
        if (p.getBoolean(KEY_INITIALIZED, false)) return
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // For example, an update 5000 ms after first install exceeds the 2000 ms margin, so
        // allow_backup is stored as false.
        val updatedInPlace = info.lastUpdateTime > info.firstInstallTime + 2_000
        // Backups are only allowed on a fresh install, not after an in-place update.
        p.edit()
            .putBoolean(KEY_INITIALIZED, true)
            .putBoolean(KEY_ALLOW_BACKUP, !updatedInPlace)
            .apply()
    }

    fun backupIfNeeded(ctx: Context) {
        initialize(ctx)
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean(KEY_ALLOW_BACKUP, false)) return
        val f = backupFile(ctx)
        // An existing non-empty backup is never overwritten, so the first captured wallpaper is
        // kept.
        if (f.exists() && f.length() > 0L) return
        runCatching {
            // runCatching is inline, so this return exits backupIfNeeded and writes no file when
            // there is no drawable.
            val drawable = WallpaperManager.getInstance(ctx).drawable ?: return
            val bitmap = if (drawable is BitmapDrawable) drawable.bitmap else {
                // Drawables without a bitmap are drawn at a minimum of 1080×1920; an intrinsic
                // size of -1 becomes exactly that.
                val b = Bitmap.createBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1080),
                    drawable.intrinsicHeight.coerceAtLeast(1920),
                    Bitmap.Config.ARGB_8888
                )
                val c = Canvas(b)
                drawable.setBounds(0, 0, c.width, c.height)
                drawable.draw(c)
                b
            }
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Only a bitmap created here is recycled, because a BitmapDrawable's bitmap belongs to
            // the drawable.
            if (drawable !is BitmapDrawable) bitmap.recycle()
        }
    }

    fun restore(ctx: Context): Boolean {
        initialize(ctx)
        val manager = WallpaperManager.getInstance(ctx)
        val f = backupFile(ctx)
        val ok = if (f.exists() && f.length() > 0L) {
            // FLAG_SYSTEM restricts both paths to the home-screen wallpaper.
            runCatching { f.inputStream().use { manager.setStream(it, null, true, WallpaperManager.FLAG_SYSTEM) } }.isSuccess
        } else {
            // No backup exists; fall back to the default system wallpaper.
            runCatching { manager.clear(WallpaperManager.FLAG_SYSTEM) }.isSuccess
        }
        // When the restore came from the file, the file remains, so backupIfNeeded still skips.
        // After a clear, the next backupIfNeeded captures the wallpaper that is current at that
        // time.
        if (ok) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ALLOW_BACKUP, true).apply()
        return ok
    }
}
