/*
 * Decides whether each AdSpace may load or show an ad, and hands out cached ads. updateConfig
 * parses the server JSON into one AdPlacementConfig. That config holds a global quota and one
 * grade-sorted AdConfigGroup per space. isCapped compares those quotas with the counters in
 * statsBySpace and with the LimitTime pref. preload and takeCachedAd both check isCapped first and
 * then prune the space's cache through AdSpaceRegistry. preload starts at most one loadAd job per
 * space, and callers join that job before calling takeCachedAd to pick up what it cached.
 */
package ad.manager

import app.ad.base.Ad
import app.ad.model.AdConfig
import app.ad.model.AdConfigGroup
import app.ad.model.AdPlacementConfig
import app.ad.model.AdSpace
import app.ad.model.AdSpaceStats
import app.ad.provider.loadAd
import app.ad.provider.AdScope
import app.ad.provider.AdSpaceRegistry
import app.dataprovider.CountryPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

object AdManager {

    /**
     * Read by isCapped, getConfigFor and preload. updateConfig swaps in a new instance rather than
     * editing this one.
     */
    private var config = AdPlacementConfig()

    /**
     * Per-space show and click counters that AdHelper increments and isCapped sums. A space
     * without an entry adds nothing to the totals and counts as 0 shows and 0 clicks of its own.
     */
    val statsBySpace: MutableMap<AdSpace, AdSpaceStats> = mutableMapOf()

    // Capped while a limit time is pending, or when the global or the space's own quotas are used up
    fun isCapped(adverSpace: AdSpace): Boolean {
        val now = System.currentTimeMillis()
        // LimitTime is a millisecond timestamp. While it is at or after now, every space is
        // capped. The default 0 never caps.
        val limitTime = CountryPrefs.getPref("LimitTime", 0L)
        if (limitTime >= now) {
            return true
        }
        // Example: with a global showNum of 3, one space at 1 show and another at 2 gives
        // totalCount 3. Since 3 <= 3, every space is capped, even one with no shows of its own.
        var totalCount = 0
        var totalClickCount = 0
        var ownShowCount = 0
        var ownClickCount = 0
        statsBySpace.forEach {
            totalClickCount += it.value.getClickCount()
            totalCount += it.value.getShowCount()
            if (it.key == adverSpace) {
                ownClickCount = it.value.getClickCount()
                ownShowCount = it.value.getShowCount()
            }
        }


        // Global caps are summed over all spaces. The total show count is checked against
        // showNum, and the total click count against clickNum.
        var isFullOfCap = (config.showNum <= totalCount || config.clickNum <= totalClickCount)

        // The space's own limits are consulted only while the global ones still allow a show. A
        // limit of 0 caps at once, because with no shows 0 <= 0 holds.
        if (!isFullOfCap) {
            val data = getConfigFor(adverSpace)
            // A space with no config group is always capped. Otherwise its own show count is
            // checked against showNum, and its own click count against clickNum.
            isFullOfCap = data == null || data.showNum <= ownShowCount || data.clickNum <= ownClickCount
        }
        return isFullOfCap
    }

    /**
     * The when is an expression over the AdSpace enum, so it must name every value. It gives null
     * when the JSON had no object for that placement.
     */
    fun getConfigFor(adverSpace: AdSpace) = when (adverSpace) {
        AdSpace.BootPageAdverSpace -> config.bootGroup
        AdSpace.VpnResultAdverSpace -> config.vpnGroup
        AdSpace.MainPageAdverSpace -> config.mainGroup
        AdSpace.CloseToMainAdverSpace -> config.closeGroup
        AdSpace.ConnectAdverSpace -> config.connectGroup
    }

    /**
     * A capped space gets null even when an ad is cached, and that ad stays in the list for a
     * later call.
     */
    fun takeCachedAd(adverSpace: AdSpace): Ad? {
        if (isCapped(adverSpace)) {
            return null
        }
        AdSpaceRegistry.retainValid(adverSpace)
        var adItem: Ad? = null
        val list = AdSpaceRegistry.adsBySpace[adverSpace]
        if (list != null && list.isNotEmpty()) {
            // Ads are taken from the head of the queue and removed, so each cached ad is handed
            // out only once.
            adItem = list.removeAt(0)
        }
        return adItem
    }


    /**
     * Only grade decides the order. Configs with equal grades keep their JSON order, because
     * sortWith on a MutableList is stable.
     */
    private class PriorityComparator(private val n: Int) : Comparator<AdConfig> {
        override fun compare(o1: AdConfig, o2: AdConfig): Int {
            // Higher grade sorts first, so grades 1, 3, 2 become 3, 2, 1.
            return compareValues(-o1.grade, -o2.grade)
        }
    }


    /**
     * A null object gives a null group. Missing fields default to 0 counts, grade 1 and loadTime
     * 5. A missing "configs" array gives an empty list.
     */
    fun parseConfig(json: JSONObject?): AdConfigGroup? {
        if (json == null) return null
        val showNum = json.optInt("adShowNum", 0)
        val clickNum = json.optInt("adClickNum", 0)
        val configsArray = json.optJSONArray("configs")

        val adConfigs = ArrayList<AdConfig>()
        if (configsArray != null) {
            for (i in 0 until configsArray.length()) {
                // getJSONObject throws JSONException when an element is not an object, and the
                // exception propagates out of updateConfig unhandled.
                val jsonObject = configsArray.getJSONObject(i)
                adConfigs.add(
                    AdConfig(
                        jsonObject.optString("id", ""),
                        jsonObject.optInt("grade", 1),
                        jsonObject.optString("type", ""),
                        jsonObject.optString("adType", ""),
                        jsonObject.optInt("loadTime", 5)
                    )
                )
            }
        }
        return AdConfigGroup(showNum, clickNum, adConfigs)
    }


    fun updateConfig(json: JSONObject?) {
        if (json == null) {
            return
        }
        // These are the global quotas. When the keys are missing both become 0, and isCapped then
        // caps every space because 0 <= 0.
        val showNum = json.optInt("adShowNum", 0)
        val clickNum = json.optInt("adClickNum", 0)
        val bootPage = parseConfig(json.optJSONObject("bootPageAdConfig"))
        val vpnResult = parseConfig(json.optJSONObject("vpnResultAdConfig"))
        val mainPage = parseConfig(json.optJSONObject("mainPageAdConfig"))
        val closeToMain = parseConfig(json.optJSONObject("closeToMainAdConfig"))
        val connect = parseConfig(json.optJSONObject("connectAdConfig"))

        // The whole config is replaced. A placement absent from the JSON gets a null group, which
        // isCapped then treats as capped.
        config = AdPlacementConfig(
            showNum,
            clickNum,
            bootPage,
            vpnResult,
            mainPage,
            closeToMain,
            connect
        )
        // Each list is sorted in place after assignment, so selection follows grade order.
        config.bootGroup?.adConfigs?.run { if (size > 1) sortWith(PriorityComparator(0)) }
        config.vpnGroup?.adConfigs?.run { if (size > 1) sortWith(PriorityComparator(1)) }
        config.mainGroup?.adConfigs?.run { if (size > 1) sortWith(PriorityComparator(2)) }
        config.closeGroup?.adConfigs?.run { if (size > 1) sortWith(PriorityComparator(3)) }
        config.connectGroup?.adConfigs?.run { if (size > 1) sortWith(PriorityComparator(4)) }
    }


    /**
     * Returns null when capped or when ads are already cached. An active job is returned as is, so
     * at most one load runs per space. A missing or empty config clears the job.
     */
    fun preload(adverSpace: AdSpace): Job? {
        if (isCapped(adverSpace)) {
            return null
        }

        // Expired ads are dropped first, so a stale cache does not stop a new load from starting.
        AdSpaceRegistry.retainValid(adverSpace)
        val list = AdSpaceRegistry.adsBySpace[adverSpace]
        if (list != null && list.isNotEmpty()) {
            return null
        }
        // The job is stored on the AdSpace value itself, so every caller shares it and it survives
        // updateConfig.
        val existingJob = adverSpace.job
        if (existingJob == null || !existingJob.isActive) {
            val data = getConfigFor(adverSpace)
            val adConfigs = data?.adConfigs
            if (adConfigs == null || adConfigs.isEmpty()) {
                adverSpace.job = null
            } else {
                // The load keeps a reference to this group's list. A later updateConfig builds new
                // lists, so it does not change a load that is already running.
                val job = AdScope.scope.launch {
                    loadAd(adConfigs, adverSpace)
                }
                adverSpace.job = job
            }
        }
        // Returns the running job, the new job, or null. Callers may join it and then call
        // takeCachedAd.
        return adverSpace.job
    }
}
