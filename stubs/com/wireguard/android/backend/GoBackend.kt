// Device stand-in for wireguard-android's GoBackend, whose VPN device (Android's VpnService and a
// native library built for Android only) can't run here; the AAR's GoBackend is kept off the class
// path. It records the tunnel's state and config, tells the tunnel of each change, and reports
// Statistics for the config's peers: no traffic moves, so 0 bytes each.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var state = Tunnel.State.DOWN
    private var config: Config? = null

    fun getState(@Suppress("UNUSED_PARAMETER") tunnel: Tunnel): Tunnel.State = state

    fun getStatistics(@Suppress("UNUSED_PARAMETER") tunnel: Tunnel): Statistics =
        Statistics().apply { config?.peers?.forEach { add(it.publicKey, 0, 0, 0) } }

    /**
     * TOGGLE is stored as given here, while wireguard-android's GoBackend resolves it to the
     * opposite of the current state.
     */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        this.state = state
        this.config = config
        tunnel.onStateChange(state)
        return state
    }
}
