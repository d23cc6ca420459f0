/*
 * Shared base for concrete ads: subclasses load and implement bindCallback, and show only
 * delegates to it. After a successful load, cacheAd stamps loadTime and files the ad under its
 * space, which is what lets isValid return true. The action lambdas stay null until bindCallback
 * sets them.
 */
package app.ad.base

import android.os.Bundle
import app.ad.callback.AdListener
import app.ad.model.AdConfig
import app.ad.model.AdSpace
import app.ad.provider.AdPriorityComparator
import app.ad.provider.AdSpaceRegistry
import app.analytics.AnalyticsHolder
import app.util.MLogs

abstract class BaseAd(val adverSpace: AdSpace, val adConfig: AdConfig) : Ad{
    var onShownAction: (() -> Unit)? = null
    var onOpenAction: (() -> Unit)? = null
    var onClickAction: (() -> Unit)? = null
    var loadTime: Long = 0
    var showCount = 0
    var canShowTag: String = ""
    var params: MutableMap<String, String> = mutableMapOf()

    /**
     * An ad stays valid for 3,000,000 ms after caching, so one cached at 10:00:00 expires 50
     * minutes later; it is never valid while loadTime is still 0.
     */
    override fun isValid(): Boolean {
        return loadTime + 3_000_000 > System.currentTimeMillis()
    }

    override fun getLevel(): Int {
        return adConfig.grade
    }

    override fun show(listener: AdListener?) {
        bindCallback(listener)
    }

    abstract fun bindCallback(callback: AdListener?)

    /**
     * Copies every params entry to a user property before logging the event; with no analytics
     * instance, both steps are skipped.
     */
    fun logEvent(key: String, bundle: Bundle?) {
        params.forEach {
            AnalyticsHolder.firebaseAnalytics?.setUserProperty(it.key, it.value)
        }
        MLogs.i("key: $key bundle: $bundle")
        AnalyticsHolder.firebaseAnalytics?.logEvent(key, bundle)
    }

    open fun cacheAd() {
        MLogs.i("${adverSpace.name} 获取到了广告 存储广告 adConfig: $adConfig")
        loadTime = System.currentTimeMillis()
        // Spaces with no registered list store nothing, and sorting is skipped for a single entry.
        val ads = AdSpaceRegistry.adsBySpace[adverSpace]
        ads?.add(this)
        if (ads != null && ads.size > 1) {
            ads.sortWith(AdPriorityComparator())
        }
        MLogs.i(
            "${adverSpace.name} 广告等级 id ${adConfig.adId} level: ${getLevel()}"
        )
        ads?.forEach {
            MLogs.i(
                "${adverSpace.name} 当前缓存的广告 $it level: ${it.getLevel()}-----}"
            )
        }
    }

}
