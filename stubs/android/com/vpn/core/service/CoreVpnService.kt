// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats as NetStats
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.vpn.core.profile.ProfileManager
import com.vpn.core.state.VpnStatus
import com.vpn.core.state.VpnStatus.*

/** Bytes per second sent and received. */
data class TrafficStats(val txRate: Long, val rxRate: Long)

/** A start goes Connecting, then Connected; the close broadcast goes Stopping, then Stopped. */
class CoreVpnService : Service() {
    private val binder = VpnServiceBinder()
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (binder.status != Connecting && binder.status != Connected) return
            binder.changeState(Stopping)
            binder.handler.post {
                binder.changeState(Stopped)
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("com.github.shadowsocks.CLOSE")
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(closeReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(closeReceiver, filter)
    }

    override fun onBind(intent: Intent) = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (binder.status != Idle && binder.status != Stopped) return START_NOT_STICKY
        val profile = ProfileManager.activeProfile
        binder.profileName = profile?.name
        if (profile == null) {
            binder.changeState(Stopped, "No active profile")
            stopSelf()
        } else {
            binder.changeState(Connecting)
            // No tunnel to build: it is up once Connecting has been reported.
            binder.handler.post { if (binder.status == Connecting) binder.changeState(Connected) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        binder.handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

/** The service's binder: a local Binder, as the service runs in the app's process. */
class VpnServiceBinder internal constructor() : Binder() {
    internal val handler = Handler(Looper.getMainLooper())
    internal var profileName: String? = null
    internal var status = Idle
        private set
    private val callbacks = LinkedHashSet<VpnServiceConnector.Callback>()
    private val listeners = LinkedHashMap<VpnServiceConnector.Callback, Long>() // to its interval (ms)
    private var counts = LongArray(3) // tx bytes, rx bytes, when (ms)

    /** A [VpnStatus] ordinal. */
    val state get() = status.ordinal

    fun registerCallback(cb: VpnServiceConnector.Callback) = callbacks.add(cb)

    fun unregisterCallback(cb: VpnServiceConnector.Callback) = callbacks.remove(cb)

    fun startListening(cb: VpnServiceConnector.Callback, intervalMs: Long) {
        listeners[cb] = intervalMs
        schedule()
    }

    fun stopListening(cb: VpnServiceConnector.Callback) {
        listeners -= cb
        schedule()
    }

    internal fun changeState(s: VpnStatus, message: String? = null) {
        status = s
        if (s == Connected) count()
        callbacks.toList().forEach { it.onStateChanged(s, profileName, message) }
        schedule()
    }

    /** Counts this app's bytes; returns the rates since the last count. */
    private fun count(): TrafficStats {
        val uid = Process.myUid()
        val new = longArrayOf(NetStats.getUidTxBytes(uid), NetStats.getUidRxBytes(uid), SystemClock.elapsedRealtime())
        val ms = (new[2] - counts[2]).coerceAtLeast(1L)
        fun rate(i: Int) = (new[i] - counts[i]).coerceAtLeast(0L) * 1000 / ms
        return TrafficStats(rate(0), rate(1)).also { counts = new }
    }

    // One loop, at the shortest interval asked for, while connected and someone listens.
    private val report: Runnable = Runnable {
        val stats = count()
        listeners.keys.toList().forEach { it.onTrafficUpdated(System.currentTimeMillis(), stats) }
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(report)
        if (status == Connected && listeners.isNotEmpty()) handler.postDelayed(report, listeners.values.min())
    }
}
