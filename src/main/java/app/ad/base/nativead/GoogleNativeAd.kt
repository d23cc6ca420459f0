/*
 * Loads a native ad through an AdLoader and adapts it to the Ad contract. loadAd registers two
 * listeners on the builder. One stores the delivered ad and resumes with this wrapper. The other
 * forwards click, open and impression to the actions from bindCallback and resumes with null on
 * failure. Each builder step catches RemoteException and only logs it, so a failed step leaves the
 * loader less configured or unbuilt.
 */
package app.ad.base.nativead

import android.os.RemoteException
import app.ad.base.Ad
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import app.util.MLogs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.fenvetor.vpn.fast.app.RocketApp
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 包装google原生广告类
 */
class GoogleNativeAd(adverSpace: AdSpace, adConfig: AdConfig): NativeAdBase(adverSpace, adConfig) {
    /**
     * Null until the loaded listener fires, and set again on every successful load.
     */
    var nativeAd: UnifiedNativeAd? = null

    /**
     * Suspends until the ad arrives, resuming with this ad already cached, or until onAdFailedToLoad() runs,
     * resuming with null.
     */
    override suspend fun loadAd(): Ad? =
        suspendCancellableCoroutine { continuation ->
            val unitId = adConfig.adId
            // Recorded as params so that later logEvent calls publish the request conditions.
            val (net, nation) = CommonData.getConnectedPair()
            params.put("request_net", net)
            params.put("request_nation", nation)
            // Create a NativeAdLoader
            val loaderBuilder = AdLoader.Builder(RocketApp.context, unitId)
            val nativeAdListener = object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                    nativeAd = unifiedNativeAd
                    cacheAd()
                    continuation.resume(this@GoogleNativeAd)
                }
            }
            try {
                loaderBuilder.forUnifiedNativeAd(nativeAdListener)
            } catch (e: RemoteException) {
                MLogs.i("Failed to add google native ad listener $e")
            }
            val adListener = object : AdListener() {
                override fun onAdClicked() {
                    // Called when the user clicks on the ad.
                    onClickAction?.invoke()
                }

                override fun onAdOpened() {
                    onOpenAction?.invoke()
                }

                override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    continuation.resume(null)
                }

                // An impression, not an open, triggers onShownAction, which NativeAdBase treats as
                // the close.
                override fun onAdImpression() {
                    onShownAction?.invoke()
                }
            }
            try {
                loaderBuilder.withAdListener(adListener)
            } catch (e: RemoteException) {
                MLogs.i("Failed to set AdListener. $e")
            }
            // A build failure yields null, which the elvis below turns into a null result.
            val adLoader: AdLoader? = try {
                loaderBuilder.build()
            } catch (e: RemoteException) {
                MLogs.i("Failed to build AdLoader. $e")
                null
            }

            // Request ads
            val adRequest = getTestAdRequest()
            try {
                // loadAd returns Unit, so the elvis branch runs only when adLoader is null.
                adLoader?.loadAd(adRequest) ?: continuation.resume(null)
            } catch (e: RemoteException) {
                MLogs.i("Failed to load ad. $e")
            }
        }

    /**
     * Builds the request with each listed ID registered as a test device.
     */
    fun getTestAdRequest(): AdRequest {
        val builder = AdRequest.Builder()
        val deviceIds = arrayOf("B3EEABB8EE11C2BE770B684D95219ECB")
        // Add all device IDs in the array to the list.
        for (deviceId in deviceIds) {
            builder.addTestDevice(deviceId)
        }
        // 包含所有设备 ID 的请求
        return builder.build()
    }


}
