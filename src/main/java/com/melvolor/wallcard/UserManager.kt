/*
 * Builds a device hash and sends JSON POST requests. deviceHash joins the package name and
 * ANDROID_ID with a colon and hashes the result with SHA-256. A missing ANDROID_ID becomes an
 * empty string, so a hash is still produced.
 */
package com.melvolor.wallcard

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object UserManager {
    private const val ENDPOINT = "https://activation.example/api/knowledge-float-activation"
    /** A system property that points the app at another server, such as a local stand-in. */
    const val ENDPOINT_PROPERTY = "wallcard.endpoint"

    fun deviceHash(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return sha256(ctx.packageName + ":" + androidId)
    }

    /**
     * Blocks the caller until the response arrives or a 10-second timeout fails. The endpoint is
     * read from the system property on every call, falling back to the constant.
     */
    fun post(payload: JSONObject): JSONObject {
        val connection = (URL(System.getProperty(ENDPOINT_PROPERTY) ?: ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        val status = connection.responseCode
        // Outside 2xx the error body is read, so the caller gets the server's JSON either way; a
        // body that is not JSON makes JSONObject throw.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        connection.disconnect()
        return JSONObject(text)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, including negative bytes: -1 becomes ff. The
        // result is 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
