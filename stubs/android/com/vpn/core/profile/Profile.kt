// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.profile

import com.vpn.core.database.KeyValuePair
import com.vpn.core.database.PrivateDatabase
import com.vpn.core.preference.DataStore

class Profile {
    var id = 0L
    var userOrder = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var packageName = ""
    var tcpFastOpen = false
    var autoRoute = false
}

object ProfileManager {
    fun setActiveId(id: Long) = DataStore.publicStore.kvPairDao.put(KeyValuePair("profileId").put(id))

    /** The profile the VPN service connects with; null when none is active. */
    internal val activeProfile: Profile?
        get() = DataStore.publicStore.getLong("profileId")?.let { PrivateDatabase.profileDao.get(it) }
}
