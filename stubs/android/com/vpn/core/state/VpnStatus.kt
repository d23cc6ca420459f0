// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.state

/** Callers read the ordinal: keep this order. */
enum class VpnStatus { Idle, Connecting, Connected, Stopping, Stopped }
