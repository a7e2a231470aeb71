/*
 * Runs the app under Robolectric against a local ApiServer and a shadowed GoBackend, driving
 * MainActivity, Updater and InstallReceiver as a user would. Each test first calls serve, which
 * points api_base at a fresh server and resets the global foreground flag and tunnel; stop then
 * shuts that server down. Background threads post to the main looper, so until keeps idling it
 * while polling for about ten seconds.
 */
package com.welnozo.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.wireguard.config.InetNetwork
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val c = RuntimeEnvironment.getApplication()
    private val prefs = Api.prefs(c)
    private val apk = File(c.cacheDir, "release.apk").apply { writeText("app 1.2") }
    private val installer = c.packageManager.packageInstaller
    private lateinit var server: ApiServer

    private fun serve(vc: Long) {
        server = ApiServer(vc, "1.2", apk, 0)
        prefs.edit().putString("api_base", server.url).apply()
        AppState.foreground = false
        ShadowGoBackend.up = null
    }

    @After fun stop() = server.stop()

    private fun until(what: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /** Opens the screen; waits for [status] from onResume's update check. */
    private fun screen(status: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { until { it.view(0).text.contains(status) } }

    /** 0 status, 1 connect, 2 install */
    private fun MainActivity.view(i: Int) =
        (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i) as TextView

    // Clicks Connect, then finds the started activity with request code 1 and answers it with
    // RESULT_OK, as if the user granted VPN permission.
    private fun MainActivity.connect() = view(1).performClick().also { shadowOf(this).run {
        receiveResult(generateSequence { nextStartedActivityForResult }.first { it.requestCode == 1 }.intent, Activity.RESULT_OK, null)
    } }

    // Delivers an installer result to InstallReceiver, then runs the main looper so onReceive has
    // finished before the asserts.
    private fun receive(status: Int, extras: Intent = Intent()) {
        c.sendBroadcast(extras.setClass(c, InstallReceiver::class.java).putExtra(EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun connectThenDisconnect() {
        serve(2)
        val a = screen("Up to date")
        // The stub server answers 401 to any Authorization header, so this token makes the first
        // connect fail and must be cleared.
        prefs.edit().putString("token", "stale").apply()
        a.connect()
        until { a.view(0).text.contains("Session expired. Please sign in again.") }
        assertFalse(prefs.contains("token"))
        a.connect()
        until { a.view(1).text == "Disconnect" }
        val session = server.sessions.single()
        val config = ShadowGoBackend.config!!
        assertEquals(session.publicKey, config.`interface`.keyPair.publicKey.toBase64())
        assertEquals(setOf(InetNetwork.parse(session.address)), config.`interface`.addresses)
        assertTrue(config.toWgUserspaceString().contains("public_key=${server.key.publicKey.toHex()}\n"))
        a.view(1).performClick()
        until { server.disconnects == 1 }
        assertNull(ShadowGoBackend.up)
        assertFalse(prefs.getBoolean("want_on", true))
        assertEquals("Connect", a.view(1).text)
        // minVersion 3 makes the server answer 426 to this connect. Clearing upd_status means "Up
        // to date" can only come from a check run afterwards.
        server.minVersion = 3
        prefs.edit().putString("upd_status", "").apply()
        a.connect()
        until { Updater.status(c).startsWith("Up to date") }
    }

    @Test fun updateCheckInTheBackground() {
        serve(3)
        // The message the check returns must also be the text of notification 11.
        val msg = Updater.check(c)
        assertEquals(msg, shadowOf(c.getSystemService(NotificationManager::class.java)).getNotification(11).extras.getString(Notification.EXTRA_TEXT))
        shadowOf(c.packageManager).setCanRequestPackageInstalls(true)
        // The server hashed the file at start, so changing it makes the download fail and no
        // install session may open.
        apk.appendText(" changed")
        assertEquals("Update download failed — will retry", Updater.check(c))
        assertTrue(installer.allSessions.isEmpty())
        // Restoring the bytes matches the hash again, so exactly one session is opened.
        apk.writeText("app 1.2")
        assertEquals("Installing update…", Updater.check(c))
        assertEquals(1, installer.allSessions.size)
        receive(STATUS_FAILURE_STORAGE, Intent().putExtra(EXTRA_STATUS_MESSAGE, "no space"))
        assertEquals("Install failed: no space", Updater.status(c))
    }

    @Test fun installOnConfirmationThenReopen() {
        serve(3)
        shadowOf(c.packageManager).setCanRequestPackageInstalls(true)
        // With install permission granted, the check run on resume reports the release ready,
        // which shows the install button.
        val a = screen("v1.2 ready")
        assertEquals("Install v1.2", a.view(2).text)
        a.view(2).performClick()
        until { installer.allSessions.size == 1 }
        // Installing from the button sets this flag, which the success broadcast later consumes.
        assertTrue(prefs.getBoolean("reopen_after_update", false))
        val confirm = Intent("confirm install")
        shadowOf(c).clearNextStartedActivities()
        receive(STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(c).nextStartedActivity.action)
        receive(STATUS_SUCCESS)
        assertEquals(MainActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
        assertFalse(prefs.contains("reopen_after_update"))
    }
}
