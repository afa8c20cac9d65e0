/*
 * Stores the license the server issues for an activation code and decides, from local preferences,
 * whether the app counts as activated. Activation, revalidation and bound-code checks all
 * normalize input with canonicalCode, post JSON through UserManager on one shared single-thread
 * executor, and report through callbacks that run on that worker thread. isActivated enforces
 * expiry and refuses when the device clock has moved backwards beyond a tolerance, while
 * validateCachedAsync refreshes expiry from the server and falls back to an offline grace period
 * when the request fails. Every definite invalidation goes through clearAndStop, which wipes the
 * preferences and shuts down the wallpaper and floating features.
 */
package com.melvolor.wallcard

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Manages activation state and enforces expiry.
 */
object ActivationManager {

    private const val PREFS_NAME = "wallcard_activation"
    private const val KEY_LICENSE_ID    = "license_id"
    private const val KEY_TOKEN         = "license_token"
    private const val KEY_PLAN          = "license_plan"
    private const val KEY_DURATION_DAYS = "duration_days"
    private const val KEY_ACTIVATED_AT  = "activated_at"
    private const val KEY_EXPIRES_AT    = "expires_at"
    private const val KEY_LAST_SERVER_CHECK = "last_server_check"
    private const val KEY_MAX_LOCAL_TIME    = "max_local_time"
    /**
     * Ten minutes of backward clock movement is tolerated before isActivated refuses.
     */
    private const val CLOCK_ROLLBACK_TOLERANCE_MS = 10 * 60_000L
    /**
     * Three days in milliseconds: how long after the last successful server check an unreachable
     * server still leaves the license usable.
     */
    private const val OFFLINE_GRACE_MS = 3 * 86_400_000L

    /**
     * One worker thread means network calls run one at a time in submission order, so activate,
     * check and verify requests never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    enum class ActivationResult {
        SUCCESS, INVALID_CODE, FORMAT_ERROR, ALREADY_USED, EXPIRED, NETWORK_ERROR, SERVER_ERROR, LOGIN_REQUIRED
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isActivated(ctx: Context): Boolean {
        val p = prefs(ctx)
        val token = p.getString(KEY_TOKEN, null)
        val expiresAt = p.getLong(KEY_EXPIRES_AT, 0L)
        // Without both a token and an expiry, as written by saveLicense, the app is not activated.
        if (token.isNullOrBlank() || expiresAt <= 0L) return false
        val now = System.currentTimeMillis()
        // Defaults to now when never stored, so the first call passes the rollback check. Example:
        // with a highest seen time of 12:00, a clock reading 11:55 passes (11:55 + 10 min is not
        // before 12:00) but 11:45 fails; that case returns false without clearing anything, so
        // correcting the clock restores activation.
        val maxLocalTime = p.getLong(KEY_MAX_LOCAL_TIME, now)
        if (now + CLOCK_ROLLBACK_TOLERANCE_MS < maxLocalTime) return false
        // Reaching expiry is final: the license is wiped and dependent features are stopped.
        if (now >= expiresAt) {
            clearAndStop(ctx)
            return false
        }
        // Ratchets the highest observed clock value forward so later rollbacks can be detected.
        p.edit().putLong(KEY_MAX_LOCAL_TIME, maxOf(now, maxLocalTime)).apply()
        return true
    }

    fun isWithinOfflineGrace(ctx: Context): Boolean {
        val lastCheck = prefs(ctx).getLong(KEY_LAST_SERVER_CHECK, 0L)
        // False when no server check was ever stored; otherwise true until exactly three days
        // after it.
        return lastCheck > 0L && System.currentTimeMillis() - lastCheck <= OFFLINE_GRACE_MS
    }

    /**
     * Validates the activation code on a network thread.
     */
    fun tryActivateAsync(ctx: Context, rawCode: String, callback: (ActivationResult) -> Unit) {
        val app = ctx.applicationContext
        // Malformed codes never reach the network, and the callback then runs synchronously on the
        // caller's thread.
        val canonicalCode = canonicalCode(rawCode)
        if (canonicalCode == null) {
            callback(ActivationResult.FORMAT_ERROR)
            return
        }
        executor.execute {
            val result = try {
                val response = UserManager.post(JSONObject()
                    .put("action", "activate")
                    .put("code", canonicalCode)
                    .put("deviceHash", UserManager.deviceHash(app)))
                // The license is saved before SUCCESS is reported, so callers can read
                // licenseSummary in the callback. Any exception, including a malformed success
                // body thrown from saveLicense, is reported as NETWORK_ERROR.
                if (response.optBoolean("ok")) {
                    saveLicense(app, response)
                    ActivationResult.SUCCESS
                } else mapError(response.optString("error"))
            } catch (e: Throwable) {
                ActivationResult.NETWORK_ERROR
            }
            callback(result)
        }
    }

    /** Revalidates a cached activation; an invalid license is cleared, a transient failure is not. */
    fun validateCachedAsync(ctx: Context, callback: (valid: Boolean) -> Unit = {}) {
        val app = ctx.applicationContext
        val prefs = prefs(app)
        val licenseId = prefs.getString(KEY_LICENSE_ID, null)
        val token = prefs.getString(KEY_TOKEN, null)
        if (licenseId.isNullOrBlank() || token.isNullOrBlank()) {
            callback(false)
            return
        }
        executor.execute {
            val valid = try {
                val response = UserManager.post(JSONObject()
                    .put("action", "check")
                    .put("licenseId", licenseId)
                    .put("token", token)
                    .put("deviceHash", UserManager.deviceHash(app)))
                // A server rejection clears the license; only a thrown failure (network or
                // parsing) keeps it, and validity then rests on local expiry, clock and offline
                // grace.
                if (response.optBoolean("ok")) {
                    val license = response.getJSONObject("license")
                    prefs.edit()
                        .putLong(KEY_EXPIRES_AT, license.getLong("expiresAt"))
                        .putLong(KEY_LAST_SERVER_CHECK, response.optLong("serverTime", System.currentTimeMillis()))
                        .putLong(KEY_MAX_LOCAL_TIME, System.currentTimeMillis()).apply()
                    true
                } else {
                    clearAndStop(app)
                    false
                }
            } catch (e: Throwable) {
                isActivated(app) && isWithinOfflineGrace(app)
            }
            callback(valid)
        }
    }

    fun licenseSummary(ctx: Context): String {
        val p = prefs(ctx)
        val plan = p.getString(KEY_PLAN, "授权版")
        val expiresAt = p.getLong(KEY_EXPIRES_AT, 0L)
        // Negative time is clamped, so an expired or missing license reads 0 days 0 hours; 50
        // hours left gives 2 days 2 hours.
        val remaining = (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
        val totalHours = remaining / 3_600_000L
        val days = totalHours / 24
        val hours = totalHours % 24
        return "$plan，剩余约 $days 天 $hours 小时"
    }

    fun logout(ctx: Context) {
        clearAndStop(ctx.applicationContext)
    }

    /**
     * Verifies with the server that this activation code is bound to this
     * device. Does not touch local activation state.
     */
    fun verifyBoundCodeAsync(ctx: Context, rawCode: String, callback: (ActivationResult) -> Unit) {
        val app = ctx.applicationContext
        // Same normalization as activation, but nothing is saved on success.
        val canonicalCode = canonicalCode(rawCode)
        if (canonicalCode == null) {
            callback(ActivationResult.FORMAT_ERROR)
            return
        }
        executor.execute {
            val result = try {
                val response = UserManager.post(JSONObject()
                    .put("action", "verifyActivationCode")
                    .put("code", canonicalCode)
                    .put("deviceHash", UserManager.deviceHash(app)))
                if (response.optBoolean("ok")) ActivationResult.SUCCESS
                else mapError(response.optString("error"))
            } catch (e: Throwable) {
                ActivationResult.NETWORK_ERROR
            }
            callback(result)
        }
    }

    /** Clears the stored license and stops the features that depend on it. */
    fun clear(ctx: Context) {
        clearAndStop(ctx.applicationContext)
    }

    /** Attaches the stored license credentials and the device hash to the payload. */
    fun addLicense(payload: JSONObject, ctx: Context): JSONObject {
        // Adds the fields to the given payload and returns that same object, so callers can chain
        // further puts.
        val p = prefs(ctx)
        return payload
            .put("licenseId", p.getString(KEY_LICENSE_ID, ""))
            .put("token", p.getString(KEY_TOKEN, ""))
            .put("deviceHash", UserManager.deviceHash(ctx))
    }

    private fun saveLicense(ctx: Context, response: JSONObject) {
        // The token comes from the response's top level and the rest from its nested license
        // object; a missing field throws while the edit is being built, before apply, so nothing
        // is written. Both clock markers start at local time.
        val license = response.getJSONObject("license")
        val now = System.currentTimeMillis()
        prefs(ctx).edit()
            .putString(KEY_LICENSE_ID, license.getString("licenseId"))
            .putString(KEY_TOKEN, response.getString("token"))
            .putString(KEY_PLAN, license.getString("plan"))
            .putInt(KEY_DURATION_DAYS, license.getInt("durationDays"))
            .putLong(KEY_ACTIVATED_AT, license.getLong("activatedAt"))
            .putLong(KEY_EXPIRES_AT, license.getLong("expiresAt"))
            .putLong(KEY_LAST_SERVER_CHECK, now)
            .putLong(KEY_MAX_LOCAL_TIME, now).apply()
    }

    private fun clearAndStop(ctx: Context) {
        // Clears every key in this preferences file, so activation state is removed as a whole.
        // The service stop is wrapped so its failure cannot skip the wallpaper restore.
        prefs(ctx).edit().clear().apply()
        WallpaperScheduler.cancelAll(ctx)
        runCatching { ctx.stopService(Intent(ctx, FloatingKnowledgeService::class.java)) }
        if (DisplayModeManager.usesWallpaper(ctx)) OriginalWallpaperManager.restore(ctx)
    }

    private fun canonicalCode(rawCode: String): String? {
        // Example: "kf30d-abcd efgh-ijkl-mnop" normalizes to "KF30DABCDEFGHIJKLMNOP", 21
        // characters, a 5-character prefix plus 16, and returns "KF30D-ABCD-EFGH-IJKL-MNOP".
        val normalized = rawCode.uppercase().filter { it.isLetterOrDigit() }
        val prefixLength = when {
            normalized.startsWith("KF365D") -> 6
            normalized.startsWith("KF30D") || normalized.startsWith("KF90D") -> 5
            normalized.startsWith("KF7D") -> 4
            else -> return null
        }
        // The body must be exactly 16 characters, giving four groups of four.
        if (normalized.length != prefixLength + 16) return null
        val prefix = normalized.substring(0, prefixLength)
        val body = normalized.substring(prefixLength)
        return prefix + "-" + body.chunked(4).joinToString("-")
    }

    /**
     * Several server error codes collapse into one result; any unlisted or absent code becomes
     * SERVER_ERROR.
     */
    private fun mapError(error: String): ActivationResult = when (error) {
        "INVALID_CODE", "INVALID_CODE_FORMAT" -> ActivationResult.INVALID_CODE
        "CODE_ALREADY_USED", "LICENSE_MISMATCH" -> ActivationResult.ALREADY_USED
        "LICENSE_EXPIRED", "CODE_UNAVAILABLE" -> ActivationResult.EXPIRED
        else -> ActivationResult.SERVER_ERROR
    }
}
