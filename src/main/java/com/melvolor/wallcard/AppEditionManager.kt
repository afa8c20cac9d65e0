/*
 * Saves the chosen edition in private shared preferences and reads it back, using ADULT when no
 * edition has been stored.
 */
package com.melvolor.wallcard

import android.content.Context

object AppEditionManager {
    private const val PREFS = "app_edition"
    private const val KEY = "edition"

    fun current(ctx: Context): AppEdition {
        val name = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, AppEdition.ADULT.name)
        // valueOf throws on a stored name that matches no edition, and runCatching turns that into
        // ADULT.
        return runCatching { AppEdition.valueOf(name ?: AppEdition.ADULT.name) }.getOrDefault(AppEdition.ADULT)
    }

    fun select(ctx: Context, edition: AppEdition) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, edition.name).apply()
    }
}
