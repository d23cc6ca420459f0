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
import b.e.b.c.a.c_2
import b.e.b.c.a.e_2
import b.e.b.c.a.l_2
import b.e.b.c.a.m
import com.fenvetor.vpn.fast.app.RocketApp
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Objects
import kotlin.coroutines.resume

/**
 * 包装google插屏广告类
 */
class InterstitialAd(adverSpace: AdSpace, adConfig: AdConfig): InterstitialAdBase(adverSpace, adConfig) {
    var interstitialAd: l_2? = null

    override fun show(listener: AdListener?) {
        // Bind the actions first, so that callbacks fired while the ad is up reach this listener.
        super.show(listener)
        var bundle = Bundle()
        bundle.putString("canShow", canShowTag)
        logEvent("a_IG_1", bundle)
        // When the switch is on, no ad is held, or it is not ready, the listener gets onAdLoaded
        // instead of an ad.
        if (!AdSwitch.enabled) {//广告展示开关
            val interstitialAd = interstitialAd
            if (interstitialAd != null) {
                val adHolder = interstitialAd.a_4
                Objects.requireNonNull(adHolder)
                var loaded = false
                try {
                    val delegate = adHolder.e
                    if (delegate != null) {
                        // A RemoteException leaves loaded false, so the fallback below runs.
                        loaded = delegate.j0()
                    }
                } catch (e: RemoteException) {
                    b.e.b.c.c.a.W2("#007 Could not call remote method.", e)
                }
                if (loaded) {
                    // Returning here skips onAdLoaded; the listener hears back only through the
                    // bound actions.
                    this.interstitialAd!!.e()
                    return
                }
            }
        }
        listener?.onAdLoaded()
    }

    override suspend fun loadAd(): Ad? = suspendCancellableCoroutine { continuation ->
        val (pingBase, nation) = CommonData.getConnectedPair();
        params.put("request_net", pingBase)
        params.put("request_nation", nation)
        // 创建插页广告
        interstitialAd = l_2(RocketApp.getContext())
        val interstitialAd = interstitialAd
        // 广告ID
        val unitId = adConfig.adId
        // 加载广告所使用的广告ID
        interstitialAd!!.c(unitId)
        // 设置广告监听器
        interstitialAd!!.b(object : c_2() {
            override fun B() {
                // Cache before resuming, so loadTime is set and the ad is in its space's list when
                // the caller receives it.
                cacheAd()
                continuation.resume(this@InterstitialAd)
            }

            override fun G() {
                // 代码块在广告被关闭时被触发
                // 在广告被关闭时，代码块中封装的方法将被调用。
                onShownAction?.invoke()
            }

            override fun j() {
                // 在用户点击广告后调用。
                onClickAction?.invoke()
            }

            override fun q() {
                onFailAction?.invoke()
            }

            override fun v(errorCode: m?) {
                MLogs.i("${adverSpace.name} 获取广告失败：${errorCode?.b_5} adConfig: ${adConfig}")
                // A failed load resumes with null and is never cached.
                continuation.resume(null)
            }
        })

        // 创建广告请求
        val adRequest = e_2(e_2.a())

        // 加载广告
        interstitialAd.a(adRequest)
    }
}
