/*
 * Holds one process-wide flag, which MainActivity sets in onResume and clears in onPause.
 */
package com.welnozo.vpn

object AppState {
    /** True while the app's screen is resumed. */
    @Volatile var foreground = false
}
