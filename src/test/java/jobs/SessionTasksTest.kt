/*
 * Checks, under Robolectric, the background work RocketApp starts against the local Backend
 * server: ad config refresh, IP country lookup, session logging and ad-id loading. Each test's app
 * start runs those tasks itself, so settle waits for them first and they cannot write over a
 * test's own setup. The companion's logs counts session hits across the class, since JUnit makes a
 * new instance per test. The retry tests stop Backend so a first try fails, restart it, move the
 * clock less than the retry wait, check nothing was resent, then wait for the retry.
 */
package jobs

import android.os.Build
import android.os.Looper
import ad.manager.AdManager
import ad.manager.initWaterFall
import app.AppUtils
import app.ad.model.AdSpace
import app.dataprovider.AdIdInfoLoader
import app.dataprovider.CommonData
import app.dataprovider.CountryPrefs
import app.session.FetchIpInfoTask
import app.session.LogSessionTask
import backend.Backend
import com.app.main.network.header.NetworkInfo
import com.fenvetor.vpn.fast.app.RocketApp
import host.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale
import java.util.concurrent.TimeUnit.SECONDS

/** The background tasks RocketApp starts, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTasksTest {
    companion object {
        /** Session logs the backend has had when the tasks are done: one per start, plus retries. */
        var logs = 0

        @JvmStatic @BeforeClass
        fun up() = Backend.start()
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun country() = CountryPrefs.getPref("f_country", "")
    /**
     * Dispatchers.Main posts to the main looper, so the block moves only when the test idles that
     * looper, as spin and idleFor do.
     */
    private fun onMain(block: suspend () -> Unit) = CoroutineScope(Dispatchers.Main).launch { block() }

    /** Runs the main looper for ~1 s of real time without moving the clock. */
    private fun spin() = repeat(50) { looper.idle(); Thread.sleep(20) }

    /** Lets this start's own tasks finish first. */
    @Before
    fun settle() {
        // Backend.start returns at once while running, so this only matters if an earlier test
        // left the server stopped.
        Backend.start()
        // One more session log is due from this test's own app start; the wait also needs the
        // country and the saved ad info from the other startup tasks.
        logs++
        assertTrue(Host.waitFor { country() == "US" && Backend.sessions.size >= logs && CountryPrefs.getPref("adInfo", "") != "" })
    }

    @Test
    fun adConfigRefreshSavedAndApplied() {
        // Emptying both the saved and the applied config means the asserts below can only pass on
        // a fresh fetch.
        CountryPrefs.putString("adInfo", "")
        AdManager.updateConfig(JSONObject())
        val job = onMain { initWaterFall() }
        assertTrue(Host.waitFor { job.isCompleted })
        assertTrue("stub-boot-1" in CountryPrefs.getPref("adInfo", ""))
        assertEquals("stub-connect-1", AdManager.getConfigFor(AdSpace.ConnectAdverSpace)!!.adConfigs[0].adId)
    }

    @Test
    fun ipCountryRetriedEvery11s() {
        Backend.stop()
        // commit writes at once, so country() reads "" until a fetch succeeds.
        CountryPrefs.sharedPreferences.edit().remove("f_country").commit()
        ShadowLog.clear()
        val job = onMain { FetchIpInfoTask.fetchIpInfo() }
        // About 1 s of real time for the first try to fail against the stopped server.
        spin()
        Backend.start()
        // The assert after the next spin shows no retry has run 10 s on, so the wait between tries
        // is longer than that.
        looper.idleFor(10, SECONDS)
        spin()
        assertTrue(job.isActive && country() == "")
        assertTrue(Host.waitFor { job.isCompleted })
        assertEquals("US", country())
        // The analytics class logs each event as "event <name> <params>" under this tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event open_co_net null" })
    }

    @Test
    fun sessionLogSentAndRetriedEvery10s() {
        // The hit left by this test's own start, which settle waited for.
        val hit = Backend.sessions.last()
        // Backend merges query and form-body fields, so p may come from either.
        assertEquals("${Build.MODEL}:Build/${Build.ID}:${Locale.getDefault()}", hit.fields["p"])
        assertEquals(NetworkInfo.headString, hit.head)
        JSONObject(hit.body).run {
            assertEquals(Build.MODEL, getString("model"))
            assertEquals(AppUtils.getVersionName(), getString("version"))
            assertEquals(AppUtils.getAndroidId(), getString("androidId"))
        }
        Backend.stop()
        onMain { LogSessionTask.logSession(Host.app as RocketApp) }
        spin()
        Backend.start()
        // 9 s on the clock: too soon for the retry.
        looper.idleFor(9, SECONDS)
        spin()
        // Compares, then bumps: with logs at 3 there must still be 3 hits, and the wait below
        // needs a 4th.
        assertEquals(logs++, Backend.sessions.size)
        assertTrue(Host.waitFor { Backend.sessions.size == logs })
    }

    /** Robolectric has no Play Services, so only the failure path: the id is kept and nothing thrown. */
    @Test
    fun adIdKeptWhenUnavailable() {
        CommonData.adId = "kept"
        CommonData.adTrackingLimited = 1
        // runBlocking returns only once load has finished on an IO thread.
        runBlocking(Dispatchers.IO) { AdIdInfoLoader.load() }
        assertEquals("kept", CommonData.adId)
        assertEquals(1, CommonData.adTrackingLimited)
    }
}
