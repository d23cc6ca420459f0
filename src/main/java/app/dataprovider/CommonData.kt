/*
 * Holds process-wide app state: connection status, the chosen best server, raw server-list JSON
 * and advertising ID details. Loaders write these fields, and getConnectedPair and parseIpList
 * read them.
 */
package app.dataprovider

import app.model.IpInfo
import org.json.JSONObject
import com.vpn.core.state.VpnStatus

object CommonData {

    var connectionState: VpnStatus = VpnStatus.Idle

    /**
     * Placeholder value until BestIpLoader finds a reachable server.
     */
    var bestIp = IpInfo("", "", 0, "", "New York", "US")
    var bestIpFlag = false
    var jsonData: String = ""
    var ipInfoList = ArrayList<IpInfo>()
    var vpnPending = false

    var connectedIp = ""
    var connectedCountry = ""

    var adId: String? = ""
    var adTrackingLimited = 0

    fun getConnectedPair(): Pair<String, String> {

        return if (connectionState == VpnStatus.Connected) {
            Pair(connectedIp, connectedCountry)
        } else {
            // Any state other than Connected reports "-1" for both IP and country.
            Pair("-1", "-1")
        }

    }

    fun parseIpList(): ArrayList<IpInfo> {

        val list = ArrayList<IpInfo>()

        if (jsonData.isEmpty()) return list

        try {
            val array = JSONObject(jsonData).getJSONArray("review")

            for (i in 0 until array.length()) {
                // Each "electionn" value is split on "/", so "Tokyo/JP" gives name Tokyo and
                // country JP; a value without "/" throws, which stops parsing and returns the
                // entries already built.
                val split = array.getJSONObject(i).getString("electionn").split("/")

                list.add(IpInfo(name = split[0], countryCode = split[1]))
            }
        } catch (e: Exception) {

        }

        return list
    }

}
