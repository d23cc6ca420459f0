package app.ad.base.nativead

import android.os.RemoteException
import app.ad.base.Ad
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import b.e.b.c.a.c_2
import b.e.b.c.a.d_2
import b.e.b.c.a.m
import b.e.b.c.a.u.k_2
import b.e.b.c.g.a.hk2
import b.e.b.c.g.a.jj2
import b.e.b.c.g.a.kk2
import b.e.b.c.g.a.l5
import b.e.b.c.g.a.qj2
import b.e.b.c.g.a.sm2
import b.e.b.c.g.a.tm2
import b.e.b.c.g.a.ua
import b.e.b.c.g.a.yk2
import com.fenvetor.vpn.fast.app.RocketApp
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Objects
import kotlin.coroutines.resume

/**
 * 包装google原生广告类
 */
class GoogleNativeAd(adverSpace: AdSpace, adConfig: AdConfig): NativeAdBase(adverSpace, adConfig) {
    var nativeAd: k_2? = null

    /**
     * Suspends until the ad arrives, resuming with this ad already cached, or until v() runs,
     * resuming with null.
     */
    override suspend fun loadAd(): Ad? =
        suspendCancellableCoroutine { continuation ->
            var unitId = adConfig.adId
            // Network and country at request time go into params and are sent as user properties
            // with every later logEvent.
            val (pingBase, nation) = CommonData.getConnectedPair();
            params.put("request_net", pingBase)
            params.put("request_nation", nation)
            // Create a NativeAdLoader
            val context = RocketApp.getContext()
            b.e.b.c.c.a.p(context, "context cannot be null")
            val loaderFactory = kk2.a.c
            val adapterFactory = ua()
            Objects.requireNonNull(loaderFactory)
            val loaderBuilder = hk2(loaderFactory, context, unitId, adapterFactory).b(context, false) as yk2
            val nativeAdListener = object : k_2.a {
                override fun m(unifiedNativeAd: k_2) {
                    // Cache before resuming, so loadTime is set and the ad sits in its space's
                    // list when the caller gets it.
                    nativeAd = unifiedNativeAd
                    cacheAd()
                    continuation.resume(this@GoogleNativeAd)
                }
            }
            // A RemoteException here is only logged, and the load still goes ahead without this
            // listener.
            try {
                loaderBuilder.A5(l5(nativeAdListener))
            } catch (e: RemoteException) {
                b.e.b.c.c.a.O2("Failed to add google native ad listener", e)
            }
            val adListener = object : c_2() {
                override fun j() {
                    // Called when the user clicks on the ad.
                    onClickAction?.invoke()
                }

                override fun q() {
                    onFailAction?.invoke()
                }

                // A failed load resumes with null and nothing is cached.
                override fun v(errorCode: m?) {
                    continuation.resume(null)
                }

                override fun x() {
                    onShownAction?.invoke()
                }
            }
            try {
                loaderBuilder.C0(jj2(adListener))
            } catch (e: RemoteException) {
                b.e.b.c.c.a.O2("Failed to set AdListener.", e)
            }
            val adLoader: d_2? = try {
                d_2(context, loaderBuilder.v4())
            } catch (e: RemoteException) {
                b.e.b.c.c.a.I2("Failed to build AdLoader.", e)
                null
            }

            // Request ads
            val adRequest = getTestAdRequest()
            try {
                adLoader!!.b_5.f1(qj2.a(adLoader.a_4, adRequest))
            } catch (e: RemoteException) {
                b.e.b.c.c.a.I2("Failed to load ad.", e)
            }
        }

    /**
     * Every native load sends this request, built with the fixed device-ID list below.
     */
    fun getTestAdRequest(): tm2 {
        val builder = sm2()
        val  deviceIds = arrayOf("B3EEABB8EE11C2BE770B684D95219ECB")
        // Add all device IDs in the array to the list.
        for (deviceId in deviceIds) {
            builder.d.add(deviceId)
        }
        // 包含所有设备 ID 的请求
        val request: tm2 = tm2(builder)
        return request
    }


}
