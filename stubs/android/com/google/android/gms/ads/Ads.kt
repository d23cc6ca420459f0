// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): loads answer on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd

/** Receives an ad's events; every method does nothing unless overridden. */
open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

class LoadAdError(val message: String)

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val devices = ArrayList<String>()
        fun addTestDevice(id: String) = apply { devices += id }
        fun build() = AdRequest(devices.toList())
    }
}

/** Runs [block] later on the main looper, as the SDK reports its loads. */
private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

private fun noUnitId() = LoadAdError("ad unit id is empty")

/** A full-screen ad: [show] opens [AdActivity] once it has loaded. */
class InterstitialAd(private val context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    // Never goes to the network: any non-empty unit id loads, unlike the SDK, which requests an ad
    // and can fail for no fill or no network.
    fun loadAd(request: AdRequest) {
        val id = adUnitId
        onMain {
            if (id.isEmpty()) {
                adListener?.onAdFailedToLoad(noUnitId())
            } else {
                isLoaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    /** Does nothing unless loaded; a shown ad is used up. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        AdActivity.pending = adListener
        context.startActivity(Intent(context, AdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Loads native ads for one unit id. */
class AdLoader private constructor(
    private val unitId: String,
    private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    /**
     * Native loads likewise always succeed for a non-empty id.
     */
    fun loadAd(request: AdRequest) = onMain {
        if (unitId.isEmpty()) {
            adListener?.onAdFailedToLoad(noUnitId())
        } else {
            listener?.onUnifiedNativeAdLoaded(UnifiedNativeAd(unitId, adListener))
        }
    }

    class Builder(context: Context, private val unitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null
        fun forUnifiedNativeAd(l: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { listener = l }
        fun withAdListener(l: AdListener) = apply { adListener = l }
        fun build() = AdLoader(unitId, listener, adListener)
    }
}
