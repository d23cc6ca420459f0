/*
 * Runs the app's first open through LoadingPage with the Backend stub, then opens the page a
 * second time in the same process. The first part waits for the server lists and the best-server
 * ping, then checks that the boot ad was shown once. The second part pumps started activities,
 * showing any ad screen on the new page, until that page finishes. The order matters, because the
 * second open relies on the first LoadingPage having been destroyed.
 */
package jobs

import android.widget.ProgressBar
import ad.manager.AdManager
import app.ad.model.AdSpace
import app.dataprovider.CommonData
import backend.Backend
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.LoadingPage
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.android.gms.ads.AdActivity
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadingPageTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    /** The first open loads lists, picks the best server, shows the boot ad, opens the main page; a later open goes back. */
    @Test
    fun firstOpenLoadsAndLaterOpenGoesBack() {
        Host.launch()
        // Both the ping and the raw list must be in before the best server is checked.
        assertTrue(Host.waitFor { CommonData.bestIp.ping > 0 && CommonData.jsonData.isNotEmpty() })
        assertEquals("US", CommonData.bestIp.countryCode)
        assertTrue(CommonData.bestIp.host in setOf("127.0.0.1", "127.0.0.2"))
        // review holds the server entries in list order, each electionn written as
        // "City/CountryCode".
        val review = JSONObject(CommonData.jsonData).getJSONArray("review")
        assertEquals(listOf("New York/US", "Tokyo/JP", "Frankfurt/DE", "London/GB"),
            (0 until review.length()).map { review.getJSONObject(it).getString("electionn") })
        assertEquals(1, AdManager.statsBySpace[AdSpace.BootPageAdverSpace]!!.getShowCount())

        // a later open in the same process finishes back to where the user was
        assertTrue(LoadingPage.wasDestroyed)
        val later = Robolectric.buildActivity(LoadingPage::class.java).setup()
        val started = ArrayList<String?>()
        // Other started activities are only recorded, so the test can show that the main page was
        // not opened again.
        assertTrue(Host.waitFor {
            val next = shadowOf(Host.app).nextStartedActivity
            if (next?.component?.className == AdActivity::class.java.name) Host.showAd(next, later)
            else if (next != null) started += next.component?.className
            later.get().isFinishing
        })
        // The progress bar must be at 1000 by the time the page finishes.
        assertEquals(1000, later.get().findViewById<ProgressBar>(R.id.loadingPro).progress)
        assertFalse(MainActivity::class.java.name in started)
    }
}
