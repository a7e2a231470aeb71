/*
 * Checks the server for a newer app version, downloads its APK into the cache, verifies its
 * SHA-256 hash and installs it through a PackageInstaller session. The result of each check is
 * saved as a readable status in prefs, so `status()` can show it later. If the app is in the
 * foreground, the verified APK's path is parked in prefs and nothing is installed.
 * `readyVersion()` then reports it, and `installReady()` installs it once the user agrees. Only
 * one check runs at a time.
 */
package com.welnozo.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object Updater {
    /**
     * Set by `check()` on entry and always cleared in its finally block, so early returns inside
     * the try also release it.
     */
    private val running = AtomicBoolean(false)
    private fun sp(c: Context) = Api.prefs(c)

    fun versionCode(c: Context): Long =
        c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode

    fun versionName(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?"

    fun canInstall(c: Context) = c.packageManager.canRequestPackageInstalls()

    /** Human-readable result of the most recent check. */
    fun status(c: Context): String = sp(c).getString("upd_status", "") ?: ""
    private fun setStatus(c: Context, s: String) { sp(c).edit().putString("upd_status", s).apply() }

    /**
     * Check + install. Returns a human-readable status; empty string = nothing to report
     * (also when a check is already running).
     */
    fun check(c: Context): String {
        // A second caller during a running check gets "" at once and leaves the saved status
        // unchanged.
        if (!running.compareAndSet(false, true)) return ""
        try {
            val r = Api.call(c, "GET", "/app-version/android", null, false)
            // A failed request returns "" and keeps the previous status.
            if (!r.ok) return ""
            val vc = r.j.optLong("vc")
            // Only a strictly greater code triggers an update: server 42 against installed 42
            // reports up to date. A missing "vc" reads as 0, which also counts as up to date.
            if (vc <= versionCode(c)) {
                setStatus(c, "Up to date (v${versionName(c)})"); return ""
            }
            // Without permission to install packages, the user is told by notification 11 and
            // nothing is downloaded.
            if (!canInstall(c)) {
                val msg = "New version v${r.j.optString("vn")} available — allow \"Install " +
                    "unknown apps\" for MawVPN to update"
                setStatus(c, msg)
                Notify.show(c, 11, "MawVPN update", msg)
                return msg
            }
            setStatus(c, "Downloading v${r.j.optString("vn")}…")
            // `download()` returns null on any failure. The run block saves a retry status and
            // returns it, and the finally block still resets `running`.
            val apk = download(c, r.j.optString("url"), vc, r.j.optString("sha256"))
                ?: run { setStatus(c, "Update download failed — will retry"); return status(c) }
            // The saved path and version name are what `readyVersion()` and `installReady()` read
            // later.
            if (AppState.foreground) {
                // App is in the foreground: don't interrupt, wait for an explicit tap
                sp(c).edit().putString("ready_apk", apk.path).putString("ready_vn", r.j.optString("vn")).apply()
                setStatus(c, "v${r.j.optString("vn")} ready — waiting for your confirmation")
                return status(c)
            }
            setStatus(c, "Installing update…")
            install(c, apk)
        } catch (e: Exception) {
            setStatus(c, "Update check problem: ${e.message}")
        } finally { running.set(false) }
        return status(c)
    }

    /** The downloaded update waiting for the user's go-ahead (null if none). */
    fun readyVersion(c: Context): String? {
        val p = sp(c).getString("ready_apk", null) ?: return null
        // A stored path whose file no longer exists is dropped together with its version name, so
        // stale entries never report an update.
        if (!File(p).exists()) { sp(c).edit().remove("ready_apk").remove("ready_vn").apply(); return null }
        return sp(c).getString("ready_vn", "")
    }

    /**
     * Installs the update kept by check() on a background thread. [reopen] is stored
     * as "reopen_after_update" for use after the update.
     */
    fun installReady(c: Context, reopen: Boolean) {
        val p = sp(c).getString("ready_apk", null) ?: return
        // The ready entries are cleared before installing, so a repeated call finds no path and
        // returns at once.
        sp(c).edit().putBoolean("reopen_after_update", reopen).remove("ready_apk").remove("ready_vn").apply()
        // Copying the APK into the session is file I/O, so it runs off the caller's thread.
        Thread {
            try { setStatus(c, "Installing…"); install(c, File(p)) }
            catch (e: Exception) { setStatus(c, "Install failed: ${e.message}") }
        }.start()
    }

    private fun download(c: Context, url: String, vc: Long, sha: String): File? { return try {
        val dir = File(c.cacheDir, "update").apply { mkdirs() }
        // This also deletes any APK parked earlier for confirmation, and `readyVersion()` then
        // clears its stale entry.
        dir.listFiles()?.forEach { it.delete() }              // drop stale partials
        val out = File(dir, "mawvpn-$vc.apk")
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
        }
        // Any response other than 200 counts as failure.
        if (con.responseCode != 200) { con.disconnect(); null } else {
            val md = java.security.MessageDigest.getInstance("SHA-256")
            con.inputStream.use { ins -> out.outputStream().use { os ->
                val buf = ByteArray(65536); var n: Int
                // The hash is updated from the same buffer that is written to disk, so the file is
                // read only once. `read` returns -1 at the end of the stream.
                while (ins.read(buf).also { n = it } >= 0) { os.write(buf, 0, n); md.update(buf, 0, n) }
            } }
            con.disconnect()
            // When the server sends no hash, the downloaded file is returned without comparison.
            if (sha.isNotEmpty()) {
                // The digest is lowercase hex, and the case-insensitive compare also accepts an
                // uppercase hash from the server.
                val got = md.digest().joinToString("") { "%02x".format(it) }
                if (!got.equals(sha, ignoreCase = true)) { out.delete(); return null }
            }
            out
        }
    } catch (e: Exception) { null } }

    private fun install(c: Context, f: File) {
        val inst = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(c.packageName)
                // From Android 12 on, this asks to update without a confirmation prompt where the
                // system allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        // The session id also serves as the PendingIntent request code, giving each session its
        // own PendingIntent.
        val sid = inst.createSession(params)
        inst.openSession(sid).use { s ->
            s.openWrite("app", 0, f.length()).use { os ->
                f.inputStream().use { it.copyTo(os) }
                // Flushes the written bytes to storage before the session is committed.
                s.fsync(os)
            }
            val pi = PendingIntent.getBroadcast(
                c, sid,
                Intent(c, InstallReceiver::class.java).setPackage(c.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // The commit is asynchronous, and its outcome is delivered as a broadcast to
            // `InstallReceiver`.
            s.commit(pi.intentSender)
        }
    }
}
