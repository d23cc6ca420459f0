/*
 * Pings the given servers, then sets CommonData.bestIp to the first reachable US server, or else
 * to the reachable server with the lowest ping.
 */
package app.dataprovider

import app.AppUtils
import app.model.IpInfo

object BestIpLoader {

    suspend fun load(ipList: ArrayList<IpInfo>) {
        AppUtils.pingAll(ipList, 2)

        val availableIp = ipList.filter { !it.isUnavailable }

        val us = availableIp.firstOrNull { it.countryCode == "US" }
        if (us != null) {
            CommonData.bestIp = us
            return
        }

        val list = availableIp.sortedWith(LatencyComparator())

        // With no reachable server, bestIp keeps its previous value.
        if (list.isEmpty()) return

        CommonData.bestIp = list[0]
    }

    class LatencyComparator : Comparator<IpInfo> {
        override fun compare(o1: IpInfo, o2: IpInfo): Int {
            return compareValues(o1.ping, o2.ping)
        }
    }

}
