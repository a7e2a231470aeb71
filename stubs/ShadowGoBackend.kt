/*
 * Stand-in for the tunnel device: a Robolectric shadow of GoBackend, which on a phone loads a
 * native library and drives a VPN interface. It keeps the tunnel that is up and its config.
 */
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    companion object {
        var up: Tunnel? = null
        var config: Config? = null
    }

    @Implementation fun __constructor__(c: Context) {}

    @Implementation fun getState(t: Tunnel) = if (t == up) Tunnel.State.UP else Tunnel.State.DOWN

    /**
     * TOGGLE acts as DOWN here, whereas GoBackend turns it into the opposite of the tunnel's
     * current state.
     */
    @Implementation fun setState(t: Tunnel, s: Tunnel.State, config: Config?): Tunnel.State {
        if (s == Tunnel.State.UP) { up = t; Companion.config = config }
        else if (t == up) { up = null; Companion.config = null }
        return getState(t).also { t.onStateChange(it) }
    }
}
