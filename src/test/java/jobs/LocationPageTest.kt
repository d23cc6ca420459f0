/*
 * Covers the country picker end to end and method by method. The first test starts LocationPage
 * from a main page, waits for the fetched list, picks Tokyo, backs out through the close ad and
 * hands the result intent back to the main page. The second drives selectedIpInfo, applySelection
 * and onItemSelected on a hand-made list, then checks list parsing and MainModel.getIpInfoArr with
 * the Backend up and then down. Both tests share CommonData, so each sets ipInfoList and
 * connectionState before building a page.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ad.manager.AdManager
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import app.model.IpInfo
import app.model2.MainModel
import backend.Backend
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.LocationPage
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.android.gms.ads.AdActivity
import com.vpn.core.state.VpnStatus
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocationPageTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    /** The list is fetched, a country is picked, back (with the close ad) returns it to the main page. */
    @Test
    fun pickedCountryShowsOnTheMainPage() {
        Host.fresh()
        Host.vpnService()
        // With an empty list, the page must fetch the entries itself.
        CommonData.ipInfoList.clear()
        CommonData.connectionState = VpnStatus.Idle
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.locationView).performClick()
        val req = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(512, req.requestCode)
        // The main page stays paused while the picker is on top and resumes after the result is
        // delivered.
        main.pause()
        val loc = Robolectric.buildActivity(LocationPage::class.java, req.intent).setup()
        val rv = loc.get().findViewById<RecyclerView>(R.id.locationRecyclerView)
        // The entries arrive asynchronously, so the test waits until all four are laid out.
        assertTrue(Host.waitFor { rv.childCount == 4 })
        assertEquals(listOf("New York", "Tokyo", "Frankfurt", "London"),
            (0 until 4).map { rv.getChildAt(it).findViewById<TextView>(R.id.ipInfoName).text.toString() })
        // While idle, picking Tokyo only marks it, and the page stays open until back is pressed.
        rv.getChildAt(1).performClick()
        assertFalse(loc.get().isFinishing)

        loc.get().onBackPressed()
        // Started activities are drained until the ad screen appears. first throws if none is
        // started. Showing the ad counts the close ad and finishes the page.
        val ad = generateSequence { shadowOf(Host.app).nextStartedActivity }
            .first { it.component?.className == AdActivity::class.java.name }
        Host.showAd(ad, loc)
        assertEquals(1, AdManager.statsBySpace[AdSpace.CloseToMainAdverSpace]!!.getShowCount())
        assertTrue(loc.get().isFinishing)
        val result = shadowOf(loc.get()).resultIntent
        assertEquals("JP", (result.getSerializableExtra("REUSLT_IPINFO") as IpInfo).countryCode)

        shadowOf(main.get()).receiveResult(req.intent, Activity.RESULT_OK, result)
        main.resume()
        assertEquals("Tokyo", main.get().findViewById<TextView>(R.id.locationName).text)
        val flag = main.get().findViewById<ImageView>(R.id.locationFlag).drawable
        // The flag must be drawn from the JP mipmap.
        assertEquals(R.mipmap.jp, shadowOf(flag).createdFromResId)
    }

    /** Selection, list parsing and server-list rules. */
    @Test
    fun selectionParsingAndServerListRules() {
        val jp = IpInfo(name = "Tokyo", countryCode = "JP")
        val ny = IpInfo(name = "New York", countryCode = "US")
        val dallas = IpInfo(name = "Dallas", countryCode = "US")
        val all = listOf(jp, ny, dallas)
        CommonData.ipInfoList = ArrayList(all)
        CommonData.connectionState = VpnStatus.Idle
        val page = Robolectric.buildActivity(LocationPage::class.java,
            Intent().putExtra("ipInfo", IpInfo(countryCode = "JP"))).setup().get()
        // The page matches the extra by country code, so it selects the list's own jp instance.
        assertSame(jp, page.selectedIpInfo)
        // applySelection returns false when nothing changes and true otherwise. A country with two
        // entries marks both, and selectedIpInfo becomes dallas, the later one.
        assertFalse(page.applySelection(jp))
        assertEquals(listOf(true, false, false), all.map { it.selected })
        assertTrue(page.applySelection(IpInfo(countryCode = "US")))
        assertEquals(listOf(false, true, true), all.map { it.selected })
        assertSame(dallas, page.selectedIpInfo)
        // An unknown country clears every mark but keeps the earlier selectedIpInfo.
        assertTrue(page.applySelection(IpInfo(countryCode = "FR")))
        assertEquals(listOf(false, false, false), all.map { it.selected })
        assertSame(dallas, page.selectedIpInfo)
        // a new country while connected closes the page at once with it
        CommonData.connectionState = VpnStatus.Connected
        // While Connected, picking a country finishes the page at once with that country as the
        // result.
        page.onItemSelected(jp)
        assertTrue(page.isFinishing)
        assertSame(jp, shadowOf(page).resultIntent.getSerializableExtra("REUSLT_IPINFO"))
        CommonData.connectionState = VpnStatus.Idle

        // Of these three entries, parsing must keep only Tokyo. "bad" has no City/Code form.
        CommonData.jsonData = """{"review":[{"electionn":"Tokyo/JP"},{"electionn":"bad"},{"electionn":"London/GB"}]}"""
        assertEquals(listOf("Tokyo"), CommonData.parseIpList().map { it.name })

        val model = MainModel()
        // A country with no servers yields an empty list, an empty failReason and a used_fail_A
        // event with canUse=n.
        assertTrue(runBlocking { model.getIpInfoArr(IpInfo(countryCode = "FR")) }.isEmpty())
        assertEquals("", model.failReason)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "used_fail_A " in it.msg && "canUse=n" in it.msg })
        // With the Backend stopped the request fails with failReason adm. The finally block
        // restarts the Backend for later tests.
        Backend.stop()
        try {
            assertTrue(runBlocking { model.getIpInfoArr(null) }.isEmpty())
            assertEquals("adm", model.failReason)
        } finally {
            Backend.start()
        }
    }
}
