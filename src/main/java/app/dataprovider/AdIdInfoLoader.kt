/*
 * Reads the advertising ID and its limit-tracking flag into CommonData, storing the flag as 1 or
 * 0; any exception leaves both unchanged.
 */
package app.dataprovider

import com.fenvetor.vpn.fast.app.RocketApp
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdIdInfoLoader {

    fun load() {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(RocketApp.context)
            CommonData.adId = info.id
            CommonData.adTrackingLimited = if (info.isLimitAdTrackingEnabled) 1 else 0
        } catch (e: Exception) {

        }
    }

}
