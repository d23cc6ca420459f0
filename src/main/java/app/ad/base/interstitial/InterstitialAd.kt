/*
 * Wraps the SDK interstitial so it fits the Ad contract. loadAd creates a fresh SDK interstitial,
 * keeps it in interstitialAd and suspends until its listener reports a load, which caches and
 * returns the ad, or a failure, which returns null. The same listener stays attached afterwards
 * and forwards open, click and close to the actions that show sets through bindCallback, so show
 * must follow a completed load.
 */
package app.ad.base.interstitial

import ad.manager.AdSwitch
import android.os.Bundle
import android.os.RemoteException
import app.ad.base.Ad
import app.ad.callback.AdListener
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import app.util.MLogs
import com.google.android.gms.ads.AdListener as GoogleAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd as GoogleInterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.fenvetor.vpn.fast.app.RocketApp
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 包装google插屏广告类
 */
class InterstitialAd(adverSpace: AdSpace, adConfig: AdConfig): InterstitialAdBase(adverSpace, adConfig) {
    /**
     * Replaced on every loadAd call; show reads it only through a local copy, so its null check
     * holds.
     */
    var interstitialAd: GoogleInterstitialAd? = null

    override fun show(listener: AdListener?) {
        super.show(listener)
        // Logged on every call, whether or not an ad ends up displayed.
        var bundle = Bundle()
        bundle.putString("canShow", canShowTag)
        logEvent("a_IG_1", bundle)
        // When the switch is on, no ad is held, or it is not ready, the listener gets adFailedShow
        // instead of an ad.
        if (!AdSwitch.enabled) {//广告展示开关
            val interstitialAd = interstitialAd
            if (interstitialAd != null) {
                var loaded = false
                // A RemoteException from isLoaded is treated as not loaded, and control falls
                // through to adFailedShow.
                try {
                    loaded = interstitialAd.isLoaded
                } catch (e: RemoteException) {
                    MLogs.i("#007 Could not call remote method. $e")
                }
                if (loaded) {
                    // Returning here skips adFailedShow; the listener hears back only through the
                    // bound actions.
                    interstitialAd.show()
                    return
                }
            }
        }
        listener?.adFailedShow()
    }

    override suspend fun loadAd(): Ad? = suspendCancellableCoroutine { continuation ->
        val (net, nation) = CommonData.getConnectedPair()
        // Stored before the request so that later logEvent calls publish them as user properties.
        params.put("request_net", net)
        params.put("request_nation", nation)
        // 创建插页广告
        val interstitialAd = GoogleInterstitialAd(RocketApp.context)
        this.interstitialAd = interstitialAd
        // 广告ID
        val unitId = adConfig.adId
        // 加载广告所使用的广告ID
        interstitialAd.adUnitId = unitId
        // 设置广告监听器
        interstitialAd.adListener = object : GoogleAdListener() {
            // cacheAd runs first, so the ad is registered and loadTime is set before the caller
            // resumes.
            override fun onAdLoaded() {
                cacheAd()
                continuation.resume(this@InterstitialAd)
            }

            // Closing, not opening, counts as the completed showing here.
            override fun onAdClosed() {
                // 代码块在广告被关闭时被触发
                // 在广告被关闭时，代码块中封装的方法将被调用。
                onShownAction?.invoke()
            }

            override fun onAdClicked() {
                // 在用户点击广告后调用。
                onClickAction?.invoke()
            }

            override fun onAdOpened() {
                onOpenAction?.invoke()
            }

            // The ad is not cached, so the registry and loadTime stay unchanged.
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                MLogs.i("${adverSpace.name} 获取广告失败：${errorCode.message} adConfig: ${adConfig}")
                continuation.resume(null)
            }
        }

        // 创建广告请求
        val adRequest = AdRequest.Builder().build()

        // 加载广告
        interstitialAd.loadAd(adRequest)
    }
}
