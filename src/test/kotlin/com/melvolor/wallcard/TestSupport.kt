package com.melvolor.wallcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.melvolor.wallcard.stubs.WallCardServerStub

val app: Context get() = RuntimeEnvironment.getApplication()

/** Starts an activity through its intent and brings it to the resumed state. */
fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
    Robolectric.buildActivity(type, intent).setup().get()

/** Follows what an activity started next to the class that handles it. */
fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

/** The launcher intent of the manifest, started as Android starts it. */
fun launch(): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/** Stores a licence the way ActivationManager.saveLicense does; no key or server answer is involved. */
fun storeLicence(daysLeft: Long = 30) {
    val now = System.currentTimeMillis()
    app.getSharedPreferences("wallcard_activation", Context.MODE_PRIVATE).edit()
        .putString("license_id", "test-licence")
        .putString("license_token", "test-token")
        .putString("license_plan", "30天会员")
        .putInt("duration_days", 30)
        .putLong("activated_at", now)
        .putLong("expires_at", now + daysLeft * 86_400_000L)
        .putLong("last_server_check", now)
        .putLong("max_local_time", now)
        .commit()
}

fun acceptConsent() {
    app.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit()
        .putString("accepted_version", PrivacyConsentActivity.CONSENT_VERSION).commit()
}

/** Starts the server stand-in and points UserManager at it. */
fun startServer(): WallCardServerStub =
    WallCardServerStub().also { System.setProperty(UserManager.ENDPOINT_PROPERTY, it.endpoint) }

/** Runs the main looper until the condition holds, for work done on the managers' own threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Every test starts from a fresh device: a test WorkManager running work at once, the server
 * unreachable (a closed port on this machine) until a test starts the stand-in, and no points kept
 * in memory from an earlier test of the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshDevice() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        System.setProperty(UserManager.ENDPOINT_PROPERTY, "http://127.0.0.1:9/api")
        KnowledgeRepo::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .let { (it.get(KnowledgeRepo) as MutableMap<*, *>).clear() }
    }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogTitle(): String = latestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

/** The texts of the latest dialog's list items. */
fun dialogItems(): List<String> = latestDialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

/** Taps the list item of the latest dialog whose text is label. */
fun choose(label: String) {
    val index = dialogItems().indexOf(label)
    check(index >= 0) { "no item $label" }
    latestDialog().listView.performItemClick(null, index, index.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text field of the latest dialog, such as a password prompt. */
fun dialogInput(): EditText = findEdit(latestDialog().window!!.decorView)!!

private fun findEdit(view: View): EditText? = when (view) {
    is EditText -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
    else -> null
}

fun clickDialogButton(which: Int) {
    latestDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until every piece of wallpaper work has run. */
fun waitForWallpaperWork() = waitUntil {
    WorkManager.getInstance(app).getWorkInfosByTag("wallpaper_immediate").get()
        .plus(WorkManager.getInstance(app).getWorkInfosByTag("wallpaper_sync_current").get())
        .all { it.state.isFinished }
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
