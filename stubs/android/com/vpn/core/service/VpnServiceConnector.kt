// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.vpn.core.state.VpnStatus

/** Binds to CoreVpnService and passes its reports on to [callback]. */
class VpnServiceConnector(private val listenForDeath: Boolean) : ServiceConnection, IBinder.DeathRecipient {
    interface Callback {
        fun onStateChanged(state: VpnStatus, profileName: String?, message: String?)
        fun onTrafficUpdated(timestamp: Long, stats: TrafficStats)
        fun onTrafficPersisted(timestamp: Long)
        fun onBinderDied()
        fun onServiceConnected(service: VpnServiceBinder)
        fun onServiceDisconnected()
    }

    var service: VpnServiceBinder? = null
    var binder: IBinder? = null
    var callback: Callback? = null
    var connectionActive = false
    var callbackRegistered = false
    private var updateInterval = 0L

    // The service reports state and traffic only.
    val serviceCallback: Callback = object : Callback {
        override fun onStateChanged(state: VpnStatus, profileName: String?, message: String?) {
            callback?.onStateChanged(state, profileName, message)
        }

        override fun onTrafficUpdated(timestamp: Long, stats: TrafficStats) {
            callback?.onTrafficUpdated(timestamp, stats)
        }

        override fun onTrafficPersisted(timestamp: Long) {}
        override fun onBinderDied() {}
        override fun onServiceConnected(service: VpnServiceBinder) {}
        override fun onServiceDisconnected() {}
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        context.bindService(Intent(context, CoreVpnService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    /** Traffic reports every [ms] ms; 0 stops them. */
    fun setUpdateInterval(ms: Long) {
        updateInterval = ms
        if (ms > 0) service?.startListening(serviceCallback, ms) else service?.stopListening(serviceCallback)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A host with no service to bind hands over null: that is no connection.
        val service = binder as? VpnServiceBinder ?: return
        this.binder = binder
        if (listenForDeath) binder.linkToDeath(this, 0)
        this.service = service
        service.registerCallback(serviceCallback)
        callbackRegistered = true
        if (updateInterval > 0) service.startListening(serviceCallback, updateInterval)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (callbackRegistered) service?.unregisterCallback(serviceCallback)
        callbackRegistered = false
        service = null
        binder = null
        callback?.onServiceDisconnected()
    }

    override fun binderDied() {
        service = null
        callbackRegistered = false
        callback?.onBinderDied()
    }
}
