/*
 * Checks PageLifecycle's reactions to pages leaving and returning from the background. It covers
 * the analytics events for time spent in and out, the trip through LoadingPage on return, the
 * closing of a stopped ad screen, and the back key on the main page. Because idle moves the fake
 * clock, the measured durations follow the idle calls. mainPage drains the starts made during
 * setup.
 */
package jobs

import android.content.Intent
import android.os.Looper
import ad.manager.AdSwitch
import app.dataprovider.CommonData
import app.lifecycle.PageLifecycle
import backend.Backend
import com.fenvetor.vpn.fast.pages.LoadingPage
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.android.gms.ads.AdActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** PageLifecycle is instrumented so that its System.currentTimeMillis follows the looper's fake clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.lifecycle"])
class PageLifecycleTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
    private fun next() = shadowOf(Host.app).nextStartedActivity
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun mainPage() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Drains the starts from setup, so each later next() sees only what the test triggers.
        while (next() != null) Unit
    }

    /** Open, in_second and out_min; the return from background goes through the loading page, unless AdSwitch is on. */
    @Test
    fun returnFromBackgroundGoesThroughTheLoadingPage() {
        Host.fresh()
        Host.vpnService()
        val main = mainPage()
        // 1500 ms in the foreground must produce in_second with s1=2 when the page stops.
        idle(1500)
        main.pause().stop()
        assertTrue("event in_second Bundle[{s1=2}]" in events())
        // 61 s in the background must produce out_min with s60=2 on return.
        idle(61_000)
        // Cleared so the test can see that the return set it again.
        CommonData.bestIpFlag = false
        main.restart().resume()
        assertEquals(LoadingPage::class.java.name, next()?.component?.className)
        assertTrue(CommonData.bestIpFlag)
        assertTrue("event out_min Bundle[{s60=2}]" in events())
        // One open event for the first start and one for the return.
        assertEquals(2, events().count { it == "event open null" })

        main.pause().stop()
        // With AdSwitch on, the return starts no activity at all.
        AdSwitch.enabled = true
        main.restart().resume()
        assertNull(next())
    }

    /** A stopped ad screen is closed 200 ms later, and the next start skips the loading page. */
    @Test
    fun stoppedAdScreenIsClosed() {
        Host.fresh()
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup()
        ad.pause().stop()
        assertFalse(ad.get().isFinishing)
        // The ad screen is not finishing right after stop, only after the delay.
        assertTrue(Host.waitFor(5) { ad.get().isFinishing })
        assertTrue(PageLifecycle.skipLoadingPage)
    }

    /** Back on the main page opens the home screen and keeps the page. */
    @Test
    fun backOnTheMainPageGoesHome() {
        Host.fresh()
        Host.vpnService()
        val main = mainPage()
        main.get().onBackPressed()
        val home = next()!!
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // Going home leaves the main page alive.
        assertFalse(main.get().isFinishing)
    }
}
