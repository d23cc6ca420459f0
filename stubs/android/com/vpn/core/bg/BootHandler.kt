// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.bg

object BootHandler {
    /** Starting the VPN at device boot is not built here, so there is nothing to begin. */
    fun handleBootBegin() {
    }
}
