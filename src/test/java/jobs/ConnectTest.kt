/*
 * Drives MainActivity through connect, disconnect, fast mode and a country change against the
 * Backend stub, which starts once per class. The tests move the main looper's clock by hand.
 * launch resets ad jobs and beats, connect clicks the button and grants VPN consent, and result
 * plays out the system side until a ResultPage is started, then opens and closes that page. Tests
 * call these helpers in that order. result also counts the ad screens it shows in adsShown. The
 * @After hook tears down whichever controller main holds at the end.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ad.manager.AdManager
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import app.dataprovider.CountryPrefs
import app.model.IpInfo
import backend.Backend
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.MainActivity
import com.fenvetor.vpn.fast.pages.ResultPage
import com.fenvetor.vpn.fast.viewmodel.MainViewModel
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.vpn.core.database.PrivateDatabase
import com.vpn.core.preference.DataStore
import com.vpn.core.service.VpnServiceConnector
import com.vpn.core.state.VpnStatus
import host.Host
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

/** Connect, disconnect, fast mode, the result page, the beats, the rebinding. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
        /**
         * The hosts the tests expect: US are the United States servers, and ALL adds the others,
         * for fast mode's any-server pick.
         */
        val US = setOf("127.0.0.1", "127.0.0.2")
        val ALL = US + setOf("127.0.0.3", "127.0.0.4", "127.0.0.5")
    }

    /**
     * Reassigned by launch and by the binding test, so act and vm always read the current page.
     */
    private lateinit var main: ActivityController<MainActivity>
    private val act get() = main.get()
    /**
     * ViewModelProvider returns the activity's existing MainViewModel, so vm sees the same state
     * the page uses.
     */
    private val vm get() = ViewModelProvider(act)[MainViewModel::class.java]
    private var adsShown = 0

    /**
     * Runs the due tasks on the main looper and moves its fake clock by ms. With 0 it runs only
     * what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun state() = act.text(R.id.connectState)
    /**
     * Idles after the click so the work the click posts has run before the next assertion.
     */
    private fun click(id: Int) = act.findViewById<View>(id).performClick().also { idle() }
    /**
     * The !! fails the test when no profile has been saved.
     */
    private fun profile() = PrivateDatabase.profileDao.get(DataStore.publicStore.getLong("profileId")!!)!!
    /**
     * Returns the first recorded beat whose s field matches, such as "on" or "off", or null if
     * none has arrived yet.
     */
    private fun beat(s: String) = Backend.beats.firstOrNull { it.fields["s"] == s }

    /** Starts the app; [bootCapped] uses up the boot ad's daily shows, so no interstitial has been shown yet. */
    private fun launch(bootCapped: Boolean = false) {
        // Cancels and clears every space's ad job so that loads from an earlier test do not carry
        // over.
        AdSpace.values().forEach { it.job?.cancel(); it.job = null }
        Backend.beats.clear()
        if (bootCapped) AdManager.statsBySpace[AdSpace.BootPageAdverSpace]!!.setShowCount(30)
        main = Host.launch()
        // Frames follow the clock; they don't move it (the connecting animation would run it on).
        ShadowChoreographer.setPaused(true)
    }

    /** The first VPN start asks for consent (Robolectric's prepare); the user grants it. */
    private fun connect() {
        click(R.id.connectBg)
        // The consent screen is started for result, and its request code links the reply back to
        // the page.
        val consent = shadowOf(act).nextStartedActivityForResult
        assertEquals(256, consent.requestCode)
        // A null prepare result makes the shadow VpnService report consent as granted, so the next
        // prepare does not ask again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(act).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(act.getString(R.string.connect_connecting), state())
    }

    @After
    fun close() {
        // Tears down whatever page main holds, which may be a replacement created during the test.
        main.pause().stop().destroy()
    }

    /** The system's part (ad screens, service starts) until the result page starts; opens and closes it. */
    private fun result(): ResultPage {
        var next: Intent? = null
        // The block is repeated until it returns true, and the outcome is asserted. Each pass
        // takes one started activity: an ad screen is shown on the main page and counted, a result
        // page's intent is kept, and pending service starts are delivered.
        assertTrue(Host.waitFor {
            val i = shadowOf(Host.app).nextStartedActivity
            when (i?.component?.className) {
                AdActivity::class.java.name -> Host.showAd(i, main).also { adsShown++ }
                ResultPage::class.java.name -> next = i
            }
            Host.deliverServiceStarts()
            next != null
        })
        // The main page pauses while the result page is on top and resumes after that page is
        // destroyed.
        main.pause()
        val page = Robolectric.buildActivity(ResultPage::class.java, next).setup()
        // The page counts as ready only once its ad frame holds a child, either the native view or
        // the placeholder.
        assertTrue(Host.waitFor { page.get().findViewById<FrameLayout>(R.id.adFrame).childCount > 0 })
        page.pause().stop().destroy()
        main.resume()
        // The destroyed page is returned, and its views still hold their texts for the assertions.
        return page.get()
    }

    private fun ResultPage.ad() = findViewById<FrameLayout>(R.id.adFrame).getChildAt(0)

    @Test
    fun connectWithConsentAndAdOpensResult() {
        // Because the boot ad is capped, adsShown counts only the connect ad.
        launch(bootCapped = true)
        connect()
        val page = result()
        // The connect ad was shown and counted, then the result page opened with the result's native ad.
        assertEquals(1, adsShown)
        assertEquals(1, AdManager.statsBySpace[AdSpace.ConnectAdverSpace]!!.getShowCount())
        assertEquals(act.getString(R.string.connect_connected), state())
        assertEquals(act.getString(R.string.connect_connected), page.text(R.id.resultState))
        assertTrue(page.ad() is UnifiedNativeAdView)
        // The saved active profile is one of the chosen country's servers (all loopback pings tie).
        val p = profile()
        assertTrue(p.host in US)
        assertEquals(8388, p.remotePort)
        // connectedIp must equal the profile's host, since the beats are checked against it.
        assertEquals(p.host, CommonData.connectedIp)
        val time = act.text(R.id.connectTime)
        // After two fake seconds, the timer text must have changed and the upload speed must no
        // longer read "--".
        idle(2000)
        assertNotEquals(time, act.text(R.id.connectTime))
        assertNotEquals("--", act.text(R.id.uploadSpeed))
    }

    @Test
    fun connectWithNoAdOpensResultWithPlaceholder() {
        launch()
        // A pending LimitTime caps every space: no connect ad, and the result page gets the placeholder.
        CountryPrefs.putLong("LimitTime", System.currentTimeMillis() + 3_600_000)
        connect()
        val page = result()
        assertEquals(0, adsShown)
        assertEquals(act.getString(R.string.connect_connected), page.text(R.id.resultState))
        assertEquals("AD", (page.ad() as TextView).text)
        assertTrue(profile().host in US)
    }

    @Test
    fun disconnectStopsWithBeatsAndResult() {
        launch()
        connect()
        result()
        // Kept before disconnecting, because the beats are compared with this host after the
        // connection is gone.
        val host = CommonData.connectedIp
        assertTrue(Host.waitFor { beat("on") != null })
        click(R.id.connectBg)
        assertEquals(act.getString(R.string.connect_disconnecting), state())
        // Counts the CLOSE broadcasts sent to the app.
        fun closes() = shadowOf(Host.app).broadcastIntents.count { it.action == "com.github.shadowsocks.CLOSE" }
        // The stop is sent 2000 ms after the click: at 1900 ms there is none, and after 100 ms
        // more there is exactly one.
        idle(1900)
        assertEquals(0, closes())
        idle(100)
        assertEquals(1, closes())
        assertEquals(VpnStatus.Stopped, vm.state.value)
        val page = result()
        assertEquals("Disconnected", page.text(R.id.resultState))
        // The result shows the connected span as a non-zero hh:mm:ss value, while the main timer
        // is reset to zero.
        assertTrue(page.text(R.id.resultTime).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertNotEquals("00:00:00", page.text(R.id.resultTime))
        assertEquals("00:00:00", act.text(R.id.connectTime))
        assertTrue(Host.waitFor { beat("off") != null })
        // Both beats went to https://<connected host>/nani/ (no port in Host: 443).
        for (b in listOf(beat("on")!!, beat("off")!!)) {
            assertEquals("/nani/", b.path)
            assertEquals(host, b.headers["Host"]!!.single())
        }
    }

    @Test
    fun fastViewReconnectsInFastMode() {
        launch()
        connect()
        result()
        val hint = act.findViewById<View>(R.id.fastHintGroup)
        assertEquals(View.GONE, hint.visibility)
        // Clearing the log leaves only the reconnect's events for the used_start check.
        ShadowLog.clear()
        // The fast view disconnects first, and result then waits for the reconnect's page.
        click(R.id.fastView)
        assertEquals(act.getString(R.string.connect_disconnecting), state())
        result()
        assertEquals(act.getString(R.string.connect_connected), state())
        // The fast hint appears only after the reconnect.
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals("Fastest Server", act.text(R.id.locationName))
        assertTrue(profile().host in ALL)
        // The reconnect asked for all servers: no country in its start event.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.any { it.startsWith("event used_start ") && "canUse=-1" in it })
    }

    /** A country picked while connected reconnects there, with no disconnect result. */
    @Test
    fun newCountryWhileConnectedReconnects() {
        launch()
        connect()
        result()
        click(R.id.locationView)
        // The location picker's reply is faked as Tokyo, under the extra key the page reads.
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("REUSLT_IPINFO", IpInfo(name = "Tokyo", countryCode = "JP")))
        assertEquals("Tokyo", act.text(R.id.locationName))
        assertEquals(act.getString(R.string.connect_connected), result().text(R.id.resultState))
        // The profile must hold Tokyo's host.
        assertEquals("127.0.0.3", profile().host)
    }

    /** A destroyed main page lets its binding go: with a new one open, a disconnect is reported once. */
    @Test
    fun destroyedPageReleasesItsBinding() {
        launch()
        connect()
        result()
        // Destroying the page must leave exactly one unbound connection in the shadow app.
        main.pause().stop().destroy()
        assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
        // The new page replaces main and makes its own binding.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        ShadowLog.clear()
        // Disconnecting from the new page. An unused count of exactly one shows that only the live
        // binding reported the disconnect.
        click(R.id.connectBg)
        idle(2000)
        result()
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("event unused ") })
    }

    @Test
    fun storeChangeRebindsTheService() {
        launch()
        // Reflection reads the private connector that the page itself holds.
        val c = MainActivity::class.java.getDeclaredField("vpnConnector")
            .apply { isAccessible = true }.get(act) as VpnServiceConnector
        assertNotNull(c.service)
        // The change drops the service at once, and the rebind completes only when the looper
        // runs.
        DataStore.publicStore.fireChanged("profileId")
        assertNull(c.service)
        idle()
        assertNotNull(c.service)
        assertTrue(c.callbackRegistered)
    }
}
