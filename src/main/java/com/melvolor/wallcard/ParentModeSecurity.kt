/*
 * Stores the parent password only as a hex SHA-256 digest in private preferences, and checks an
 * entry by hashing it the same way and comparing the two strings.
 */
package com.melvolor.wallcard

import android.content.Context
import java.security.MessageDigest

object ParentModeSecurity {
    private const val PREFS = "parent_mode_security"
    private const val KEY_HASH = "password_hash"

    fun hasPassword(ctx: Context): Boolean {
        // Only the presence of the key is checked, not its value.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_HASH)
    }

    fun setPassword(ctx: Context, value: String) {
        val hash = hash(value)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_HASH, hash).apply()
    }

    fun verify(ctx: Context, value: String): Boolean {
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HASH, "")
        return stored == hash(value)
    }

    private fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string; toByteArray encodes the text as UTF-8.
        return digest.digest(value.toByteArray()).joinToString(separator = "") { "%02x".format(it) }
    }
}
