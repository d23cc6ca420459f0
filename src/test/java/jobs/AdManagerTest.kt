/*
 * Drives AdManager through its JSON config, caps, waterfall loading and cache under Robolectric,
 * idling the main looper so that queued work runs. Most tests install their config through
 * updateConfig, which replaces the whole placement config. The before hook clears every space's
 * job so preload never returns a job left by another test. Daily counters are read back through
 * new AdSpaceStats objects, and the interstitial test uses Host to play the ad screen.
 */
package jobs

import ad.manager.AdManager
import ad.manager.AdSwitch
import android.os.Looper
import app.ad.base.BaseAd
import app.ad.base.interstitial.InterstitialAd
import app.ad.callback.AdListener
import app.ad.model.AdSpace
import app.ad.model.AdSpace.BootPageAdverSpace as Boot
import app.ad.model.AdSpace.ConnectAdverSpace as Connect
import app.ad.model.AdSpace.MainPageAdverSpace as Main
import app.ad.model.AdSpaceStats
import app.ad.provider.AdSpaceRegistry
import app.ads.util.AdHelper
import app.dataprovider.CountryPrefs
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The ad manager (config, caps, daily counters, waterfall, cache), and an interstitial's show count. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.ad.base"])
class AdManagerTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun reset() {
        // Without this reset, an active job left by an earlier test would be returned by preload
        // instead of a load starting for the new config.
        AdSpace.values().forEach { it.job = null }
        AdSwitch.enabled = false
    }

    /**
     * One waterfall entry as JSON. adType is always natAd, and type defaults to admob.
     */
    private fun cfg(id: String, grade: Int, type: String = "admob", loadTime: Int = 5) =
        """{"id":"$id","grade":$grade,"type":"$type","adType":"natAd","loadTime":$loadTime}"""

    /**
     * Sets the global and main-page quotas to 9 and gives every other placement no group, so those
     * spaces are capped.
     */
    private fun mainConfigs(vararg configs: String) = AdManager.updateConfig(JSONObject(
        """{"adShowNum":9,"adClickNum":9,"mainPageAdConfig":{"adShowNum":9,"adClickNum":9,"configs":[${configs.joinToString()}]}}"""))

    /**
     * The looper is idled between preload and take so that queued load work runs before the cache
     * is read.
     */
    private fun preloaded(space: AdSpace): BaseAd? {
        AdManager.preload(space)
        looper.idle()
        return AdManager.takeCachedAd(space) as BaseAd?
    }

    @Test
    fun job9_preloadCachesTheHigherGradeAdOnce() {
        // Grades 1 and 5 sort with 5 first, so the high entry is tried and cached. The second take
        // then finds the list empty.
        mainConfigs(cfg("low", 1), cfg("high", 5))
        val ad = preloaded(Main)!!
        assertEquals("high", ad.adConfig.adId)
        assertEquals(5, ad.getLevel())
        assertNull(AdManager.takeCachedAd(Main))
    }

    @Test
    fun configParsingDefaultsAndGradeOrder() {
        // An empty config object gives quotas of 0, grade 1 and loadTime 5. An empty placement
        // object gives a group with no configs, and a missing placement gives null.
        AdManager.updateConfig(JSONObject("""{"mainPageAdConfig":{"configs":[{}]},"bootPageAdConfig":{}}"""))
        val group = AdManager.getConfigFor(Main)!!
        val c = group.adConfigs.single()
        assertEquals(listOf(0, 0, 1, 5), listOf(group.showNum, group.clickNum, c.grade, c.loadTime))
        assertEquals(listOf("", "", ""), listOf(c.adId, c.type, c.adType))
        assertTrue(AdManager.getConfigFor(Boot)!!.adConfigs.isEmpty())
        assertNull(AdManager.parseConfig(null))
        assertNull(AdManager.getConfigFor(Connect))
        mainConfigs(cfg("a", 1), cfg("b", 3), cfg("c", 2))
        assertEquals(listOf(3, 2, 1), AdManager.getConfigFor(Main)!!.adConfigs.map { it.grade })
        // Connect has no group under this config, so it is capped.
        assertTrue(AdManager.isCapped(Connect))
    }

    @Test
    fun caps() {
        // Worked numbers: the global quotas are 3 shows and 9 clicks, boot allows 1 show and 1
        // click, and main allows 9 and 9.
        AdManager.updateConfig(JSONObject("""{"adShowNum":3,"adClickNum":9,
            "bootPageAdConfig":{"adShowNum":1,"adClickNum":1},"mainPageAdConfig":{"adShowNum":9,"adClickNum":9}}"""))
        assertFalse(AdManager.isCapped(Boot))
        assertTrue(AdManager.isCapped(Connect))
        // A LimitTime one minute ahead caps every space, and one just past lifts that cap.
        CountryPrefs.putLong("LimitTime", System.currentTimeMillis() + 60_000)
        assertTrue(AdManager.isCapped(Boot) && AdManager.isCapped(Main))
        CountryPrefs.putLong("LimitTime", System.currentTimeMillis() - 1)
        assertFalse(AdManager.isCapped(Boot))
        val boot = AdManager.statsBySpace[Boot]!!
        // Boot's click count of 1 reaches its clickNum of 1. With that click undone, its show
        // count of 1 reaches its showNum of 1.
        boot.setClickCount(1)
        assertTrue(AdManager.isCapped(Boot))
        boot.setClickCount(0)
        boot.setShowCount(1)
        assertTrue(AdManager.isCapped(Boot))
        // Main stays open because the total of 1 show is under the global 3 and its own 0 shows
        // are under 9.
        assertFalse(AdManager.isCapped(Main))
        // Setting Main to 2 shows makes the total 3, which reaches the global showNum of 3 and
        // caps Main even though its own limit is 9.
        AdManager.statsBySpace[Main]!!.setShowCount(2)
        assertTrue(AdManager.isCapped(Main))
    }

    @Test
    fun dailyCountersKeptAcrossStartsOnTheSameDayOnly() {
        val ad = preloaded(Main)!!
        AdHelper.increaseShow(ad, Main)
        AdHelper.increaseShow(ad, Main)
        AdHelper.increaseClick(ad, Main)
        // A new AdSpaceStats reads the stored counters, so 2 shows and 1 click survive within the
        // same day.
        val again = AdSpaceStats(Main)
        assertEquals(2, again.getShowCount())
        assertEquals(1, again.getClickCount())
        // Moving the stored time back a day makes the next reader start both counters at 0, and a
        // further reader still sees 0.
        CountryPrefs.putLong("${Main.name}_time", System.currentTimeMillis() - 86_400_000)
        val nextDay = AdSpaceStats(Main)
        assertEquals(0, nextDay.getShowCount())
        assertEquals(0, nextDay.getClickCount())
        assertEquals(0, AdSpaceStats(Main).getShowCount())
    }

    @Test
    fun cachedAdDroppedAfter50Minutes() {
        AdManager.preload(Main)
        looper.idle()
        assertEquals(1, AdSpaceRegistry.adsBySpace[Main]!!.size)
        // Advancing the looper clock by 50 minutes ages the cached ad, so retainValid drops it
        // before takeCachedAd reads the list.
        looper.idleFor(50, TimeUnit.MINUTES)
        assertNull(AdManager.takeCachedAd(Main))
    }

    @Test
    fun waterfallTriesTheNextConfigAfterAFailureOrTimeOut() {
        // another network fails at once, an empty id fails to load, loadTime 0 times out
        mainConfigs(cfg("fb", 4, type = "fb"), cfg("", 3), cfg("late", 2, loadTime = 0), cfg("last", 1))
        // Sorted by grade, the tries go fb, empty id, late, last, and only the last one loads.
        assertEquals("last", preloaded(Main)!!.adConfig.adId)
    }

    @Test
    fun shownInterstitialCountsInTheStats() {
        val ad = preloaded(Connect) as InterstitialAd
        var closed = false
        ad.show(object : AdListener {
            override fun adFailedShow() {}
            override fun adShow() {}
            override fun adClose() { closed = true }
            override fun adClick() {}
        })
        // The interstitial's show started AdActivity. Playing that screen through lets the close
        // callback run and the show be counted.
        Host.showAd(shadowOf(Host.app).nextStartedActivity, null)
        assertTrue(closed)
        assertEquals(1, AdManager.statsBySpace[Connect]!!.getShowCount())
    }
}
