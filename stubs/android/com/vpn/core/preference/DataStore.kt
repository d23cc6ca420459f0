// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.vpn.core.Core
import com.vpn.core.database.KeyValuePair

object DataStore {
    val publicStore = PublicStore()
    var directBootAware = false
}

/** The public settings, in SharedPreferences in device storage. */
class PublicStore internal constructor() : PreferenceDataStore() {
    private val prefs get() = Core.deviceStorage.getSharedPreferences("public", Context.MODE_PRIVATE)
    private val listeners = LinkedHashSet<StoreReleaseListener>()
    val kvPairDao = KvPairDao()

    fun getLong(key: String): Long? = prefs.run { if (contains(key)) getLong(key, 0L) else null }

    fun registerChangeListener(l: StoreReleaseListener) = listeners.add(l)

    fun unregisterChangeListener(l: StoreReleaseListener) = listeners.remove(l)

    fun fireChanged(key: String) = listeners.toList().forEach { it.releaseVpnBinding(this, key) }

    inner class KvPairDao internal constructor() {
        fun put(pair: KeyValuePair) = prefs.edit().putLong(pair.key, pair.value).apply()
    }
}

interface StoreReleaseListener {
    fun releaseVpnBinding(store: PreferenceDataStore, key: String)
}
