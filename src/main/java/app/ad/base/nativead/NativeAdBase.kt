/*
 * Wires native-ad events to the listener, analytics and AdHelper counters, as the interstitial
 * base does, but without touching AdSwitch or setting a click limit.
 */
package app.ad.base.nativead

import android.os.Bundle
import app.ad.base.BaseAd
import app.ad.callback.AdListener
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.ads.util.AdHelper

abstract class NativeAdBase(adverSpace: AdSpace, adConfig: AdConfig): BaseAd(adverSpace, adConfig) {
    override fun bindCallback(callback: AdListener?) {
        // Runs on impression, so adClose reaches the listener when the ad is first seen.
        onShownAction = {
            var bundle = Bundle()
            bundle.putString("canShow", canShowTag)
            logEvent("a_NG_2", bundle)
            AdHelper.increaseShow(this@NativeAdBase, adverSpace)
            callback?.adClose()
        }
        // showCount counts clicks here.
        onClickAction = {
            var bundle = Bundle()
            bundle.putString("canShow", canShowTag)
            logEvent("a_NG_3", bundle)
            showCount++
            AdHelper.increaseClick(this@NativeAdBase, adverSpace)
            callback?.adClick()
        }
        onOpenAction = {
            callback?.adShow()
        }
    }
}
