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
     // The first config that yields an ad ends the loop; an empty list does nothing.
     for (config in list) {
        "准备请求 ${whichSpace.name} 广告  广告配置是： $config"

        // loadTime is in seconds, for example 5 gives a 5000 ms limit. A timeout and a null ad
        // both give null, so the next config is tried.
        val result = withTimeoutOrNull(config.loadTime * 1000L) {
            requestAd(config, whichSpace)
        }
        val tips = "请求结果$result ${whichSpace.name} 广告  广告配置是： $config"

        if (result == null) {
            "在规定时间内没有获取到广告 ${whichSpace.name} 广告  广告配置是： $config"
        } else {
            "请求到了 并且在时间内返回 ${whichSpace.name} 广告  广告配置是： $config"
            return
        }
    }

}

private suspend fun requestAd(config: AdConfig, whichSpace: AdSpace): Ad? {
    // Only "admob" configs with adType "intAd" or "natAd" are requested; others fail at once.
    if (config.type != "admob") return null

    val ad = when (config.adType) {
        "intAd"
        -> InterstitialAd(whichSpace, config)
        "natAd" -> GoogleNativeAd(whichSpace, config)
        else -> return null
    }
    return ad.loadAd()

}
