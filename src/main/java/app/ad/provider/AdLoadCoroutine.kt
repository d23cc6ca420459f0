/*
 * requestAd builds an interstitial or native ad from a config and returns what its loadAd yields;
 * the loop stops at the first non-null ad.
 */
package app.ad.provider

import app.ad.base.Ad
import app.ad.base.interstitial.InterstitialAd
import app.ad.base.nativead.GoogleNativeAd
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import kotlinx.coroutines.withTimeoutOrNull
import java.util.ArrayList

/** Tries each config in order until one ad loads within its configured time. */
suspend fun loadAd(list: ArrayList<AdConfig>, whichSpace: AdSpace) {
     for (config in list) {
        // loadTime is in seconds, so 5 gives a 5000 ms limit; a timeout yields null, just like a
        // failed load.
        val result = withTimeoutOrNull(config.loadTime * 1000L) {
            requestAd(config, whichSpace)
        }
        if (result != null) {
            return
        }
    }

}

private suspend fun requestAd(config: AdConfig, whichSpace: AdSpace): Ad? {
    // Non-admob configs and unknown adType values return null, so the loop moves on.
    if (config.type != "admob") return null

    val ad = when (config.adType) {
        "intAd"
        -> InterstitialAd(whichSpace, config)
        "natAd" -> GoogleNativeAd(whichSpace, config)
        else -> return null
    }
    return ad.loadAd()

}
