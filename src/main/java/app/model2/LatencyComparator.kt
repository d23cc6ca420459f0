/*
 * Orders IpInfo entries by ascending ping value.
 */
package app.model2

import app.model.IpInfo

class LatencyComparator : Comparator<IpInfo> {
    override fun compare(o1: IpInfo, o2: IpInfo): Int {
        return compareValues(o1.ping, o2.ping)
    }
}
