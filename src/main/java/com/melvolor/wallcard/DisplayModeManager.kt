/*
 * Stores the chosen DisplayMode as its string value in private shared preferences and reads it
 * back, turning a missing or unknown value into BOTH. usesWallpaper and usesPopup are both true
 * under BOTH.
 */
package com.melvolor.wallcard

import android.content.Context

object DisplayModeManager {
    private const val PREFS = "display_mode_settings"
    private const val KEY_MODE = "display_mode"

    fun current(ctx: Context): DisplayMode {
        val value = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, DisplayMode.BOTH.value)
        return DisplayMode.entries.firstOrNull { it.value == value } ?: DisplayMode.BOTH
    }

    fun select(ctx: Context, mode: DisplayMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, mode.value).apply()
    }

    fun usesWallpaper(ctx: Context): Boolean = current(ctx) != DisplayMode.POPUP

    fun usesPopup(ctx: Context): Boolean = current(ctx) != DisplayMode.WALLPAPER
}
