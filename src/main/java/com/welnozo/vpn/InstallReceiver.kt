/*
 * Handles the package installer's result broadcast. When the user must act, it launches the system
 * confirmation screen. After a success it reopens MainActivity if reopen_after_update was set, and
 * any other status is saved as an upd_status message.
 */
package com.welnozo.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller.*

/** Status of the session that Updater.install commits. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val sp = Api.prefs(c)
        // A broadcast with no status counts as STATUS_FAILURE, so it is recorded as a failure.
        when (i.getIntExtra(EXTRA_STATUS, STATUS_FAILURE)) {
            STATUS_PENDING_USER_ACTION -> i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            STATUS_SUCCESS -> if (sp.getBoolean("reopen_after_update", false)) {
                sp.edit().remove("reopen_after_update").apply()
                c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> sp.edit().putString("upd_status", "Install failed: ${i.getStringExtra(EXTRA_STATUS_MESSAGE) ?: ""}").apply()
        }
    }
}
