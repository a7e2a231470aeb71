/*
 * Builds a screen in code from three views: a status text, a connect toggle and an install button.
 * Network and install work runs on plain background threads. Every result comes back through show,
 * which posts to the UI thread and redraws from VpnManager and Updater state. Connecting first
 * asks for VPN permission, and the outcome arrives in onActivityResult with request code 1.
 */
package com.welnozo.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    private val status by lazy { TextView(this) }
    private val toggle by lazy { Button(this) }
    private val install by lazy { Button(this) }
    private var last = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        toggle.setOnClickListener {
            if (VpnManager.isUp(this)) { VpnManager.disconnect(this); show("Disconnected") }
            else VpnService.prepare(this)?.let { startActivityForResult(it, 1) } ?: onActivityResult(1, RESULT_OK, null)
        }
        install.setOnClickListener { Updater.installReady(this, true); refresh() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; addView(status); addView(toggle); addView(install)
        })
        val notify = Manifest.permission.POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(notify) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(notify), 2)
    }

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req == 1 && res == RESULT_OK) bg {
            val err = VpnManager.connect(this)
            // An "UPDATE" result first shows a notice. The update check's own message then
            // replaces it, unless that message is empty.
            if (err == "UPDATE") { show("A newer version is required: updating"); show(Updater.check(this)) }
            else show(err ?: "Connected")
        }
    }

    override fun onResume() {
        super.onResume()
        AppState.foreground = true
        refresh()
        bg { show(Updater.check(this)) }
    }

    override fun onPause() { AppState.foreground = false; super.onPause() }

    private fun bg(job: () -> Unit) = Thread(job).start()

    /**
     * An empty message keeps the previous one but still triggers a redraw.
     */
    private fun show(msg: String) = runOnUiThread { if (msg.isNotEmpty()) last = msg; refresh() }

    private fun refresh() {
        val up = VpnManager.isUp(this)
        status.text = "VPN ${if (up) "up" else "down"}\n$last\n${Updater.status(this)}\nv${Updater.versionName(this)}"
        toggle.text = if (up) "Disconnect" else "Connect"
        val ready = Updater.readyVersion(this)
        install.text = "Install v$ready"
        install.visibility = if (ready == null) View.GONE else View.VISIBLE
    }
}
