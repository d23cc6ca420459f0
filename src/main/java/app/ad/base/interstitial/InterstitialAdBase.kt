/*
 * Wires the interstitial's SDK events to the caller's listener, analytics events and AdHelper
 * counters. Opening clears AdSwitch.enabled and reports adShow; closing logs an event, counts a
 * show, sets the switch and reports adClose.
 */
package app.ad.base.interstitial

import ad.manager.AdSwitch
import android.os.Bundle
import app.ad.base.BaseAd
import app.ad.callback.AdListener
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.ads.util.AdHelper
import app.dataprovider.CountryPrefs

abstract class InterstitialAdBase(adverSpace: AdSpace, adConfig: AdConfig): BaseAd(adverSpace, adConfig) {
    override fun bindCallback(callback: AdListener?) {
        // After a completed showing, AdSwitch.enabled becomes true, so InterstitialAd.show then
        // skips the ad and calls adFailedShow at once.
        onShownAction = {
            var bundle = Bundle()
            bundle.putString("canShow", canShowTag)
            logEvent("a_IG_2", bundle)
            AdHelper.increaseShow(this@InterstitialAdBase, adverSpace)
            AdSwitch.enabled = true
            callback?.adClose()
        }
        // showCount goes up once per click; from the second click on, LimitTime is rewritten on
        // each click.
        onClickAction = {
            var bundle = Bundle()
            bundle.putString("canShow", canShowTag)
            logEvent("a_IG_3", bundle)
            showCount++
            AdHelper.increaseClick(this@InterstitialAdBase, adverSpace)
            callback?.adClick()
            if (showCount >= 2) {
                // 24 * 3600 * 1000 * 2 = 172,800,000 ms, which is 48 hours from now; the product
                // fits in Int before it is added to the Long.
                val limitTime = System.currentTimeMillis() + 24 * 3600 * 1000 * 2
                val editor = CountryPrefs.sharedPreferences.edit()
                editor.putLong("LimitTime", limitTime)
                editor.apply()
            }
        }
        onOpenAction = {
            AdSwitch.enabled = false
            callback?.adShow()
        }
    }
}
