/*
 * Checks the main page's ad frame twice on one launch: first with every space capped by a future
 * LimitTime, then after the cap is cleared and the page is paused and resumed. The resume must
 * replace the placeholder with the native ad and count exactly one MainPageAdverSpace show.
 */
package jobs

import ad.manager.AdManager
import android.widget.FrameLayout
import android.widget.TextView
import app.ad.model.AdSpace.MainPageAdverSpace as Main
import app.dataprovider.CountryPrefs
import backend.Backend
import com.fenvetor.vpn.fast.R
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main page's native ad, or the placeholder, and the ad's show counted on its impression. */
@RunWith(RobolectricTestRunner::class)
class MainAdTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @Test
    fun job8_mainPageShowsThePlaceholderOrTheCachedNativeAd() {
        // every space capped: no ad is cached, the frame holds the placeholder
        CountryPrefs.putLong("LimitTime", System.currentTimeMillis() + 600_000)
        val main = Host.launch()
        val frame = main.get().findViewById<FrameLayout>(R.id.adFrame)
        // The frame holds exactly one child, whichever one is shown.
        assertTrue(Host.waitFor { frame.childCount == 1 })
        assertEquals("AD", (frame.getChildAt(0) as TextView).text)

        // A LimitTime of 0 lies in the past, so the cap is lifted.
        CountryPrefs.putLong("LimitTime", 0)
        // Pausing and resuming makes the page fill its frame again.
        main.pause().resume()
        assertTrue(Host.waitFor { AdManager.statsBySpace[Main]!!.getShowCount() == 1 })
        assertEquals(1, frame.childCount)
        val view = frame.getChildAt(0) as UnifiedNativeAdView
        // The headline must be the layout's ad_headline view, registered with the native ad view.
        assertTrue(view.headlineView === view.findViewById(R.id.ad_headline))
        assertTrue((view.headlineView as TextView).text.startsWith("Ad "))
    }
}
