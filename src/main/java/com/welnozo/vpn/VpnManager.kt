/*
 * Brings a single WireGuard tunnel up or down through a lazily created GoBackend. `connect()`
 * sends the device's public key, and an optional node id, to the server. It then builds the
 * interface and peer from the returned config and raises the tunnel. The private key, the
 * "want_on" intent and the session expiry live in the shared prefs. `disconnect()` records the
 * user's wish to be off before lowering the tunnel.
 */
package com.welnozo.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import org.json.JSONObject

object VpnManager {
    /**
     * One shared Tunnel object is passed in every backend call, so all of them address the same
     * tunnel. State changes are ignored.
     */
    private val TUNNEL = object : Tunnel { override fun getName() = "mawvpn"; override fun onStateChange(newState: Tunnel.State) {} }
    private var backend: GoBackend? = null
    /**
     * Created on first use with the application context and reused afterwards.
     */
    private fun be(c: Context) = backend ?: GoBackend(c.applicationContext).also { backend = it }

    /**
     * Any backend error is reported as not up.
     */
    fun isUp(c: Context): Boolean = try { be(c).getState(TUNNEL) == Tunnel.State.UP } catch (_: Exception) { false }

    /**
     * @param nodeId optional node to connect to, sent as "node_id".
     * Returns null on success, or an error string (or the sentinel "UPDATE" if a
     * newer app version is required).
     */
    fun connect(c: Context, nodeId: Int? = null): String? {
        val sp = Api.prefs(c)
        // Device key, created once and kept in prefs
        var priv = sp.getString("wg_priv", null)
        // Generated only when absent, so the server sees the same public key on every connect.
        if (priv == null) { priv = KeyPair().privateKey.toBase64(); sp.edit().putString("wg_priv", priv).apply() }
        val kp = KeyPair(Key.fromBase64(priv))

        val body = JSONObject().put("public_key", kp.publicKey.toBase64())
        nodeId?.let { body.put("node_id", it) }

        val r = Api.call(c, "POST", "/vpn/connect", body)
        // Status 426 is checked first and becomes the "UPDATE" sentinel for the caller.
        if (r.status == 426) return "UPDATE"
        // On 401 the stored token is removed, so the user must sign in again.
        if (r.status == 401) { sp.edit().remove("token").apply(); return "Session expired. Please sign in again." }
        if (!r.ok) return r.error
        val cfg = r.j.getJSONObject("config")
        try {
            val ib = Interface.Builder()
                .setKeyPair(kp)
                .addAddress(InetNetwork.parse(cfg.getString("address")))
                .setMtu(cfg.optInt("mtu", 1280))
            // Takes a comma-separated list: "a, b" yields two DNS servers, and an empty or missing
            // value adds none.
            cfg.optString("dns").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { ib.addDnsServer(InetAddress.getByName(it)) }
            val pb = Peer.Builder()
                .setPublicKey(Key.fromBase64(cfg.getString("server_public_key")))
                .setEndpoint(InetEndpoint.parse(cfg.getString("endpoint")))
                .setPersistentKeepalive(cfg.optInt("keepalive", 25))
            // Defaults to routing all IPv4 traffic. A list like "x/24, y/32" is split, trimmed and
            // added entry by entry.
            cfg.optString("allowed_ips", "0.0.0.0/0").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { pb.addAllowedIp(InetNetwork.parse(it)) }
            val config = Config.Builder()
                .setInterface(ib.build())
                .addPeer(pb.build())
                .build()
            be(c).setState(TUNNEL, Tunnel.State.UP, config)
            // "want_on" and the expiry are stored only after the tunnel has come up.
            sp.edit().putLong("expires", r.j.optLong("expires")).putBoolean("want_on", true).apply()
            return null
        } catch (e: Exception) {
            // Covers parse errors in the config as well as failures to raise the tunnel.
            return "Could not start VPN: ${e.message}"
        }
    }

    /**
     * User-initiated disconnect: stores want_on=false, brings the tunnel down and
     * tells the server in the background, ignoring any failure there.
     */
    fun disconnect(c: Context) {
        Api.prefs(c).edit().putBoolean("want_on", false).apply()
        // Failures while lowering the tunnel are ignored, so the server is still told.
        try { be(c).setState(TUNNEL, Tunnel.State.DOWN, null) } catch (_: Exception) {}
        // Fire-and-forget: the response is ignored.
        Thread { Api.call(c, "POST", "/vpn/disconnect", JSONObject()) }.start()
    }
}
