/*
 * Keeps one on/off flag for parent mode in private shared preferences, which reads as off until
 * enable or disable has written it.
 */
package com.melvolor.wallcard

import android.content.Context

object ParentModeManager {
    private const val PREFS = "parent_mode"
    private const val ENABLED = "enabled"

    fun isEnabled(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)
    }

    fun enable(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, true).apply()
    }

    fun disable(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, false).apply()
    }
}
