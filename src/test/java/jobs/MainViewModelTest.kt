/*
 * Exercises MainViewModel without a page: the duration text, a connect with no active network, and
 * a connect to a country that has no servers. The failing connects post their toasts and state
 * changes on the main looper, so each test idles it before reading the state.
 */
package jobs

import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import app.model.IpInfo
import backend.Backend
import com.fenvetor.vpn.fast.viewmodel.MainViewModel
import com.vpn.core.preference.DataStore
import com.vpn.core.state.VpnStatus
import host.Host
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The connect rules of MainViewModel: the duration format and the failed connects. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @Test
    fun durationFormatsItsThreeRanges() {
        val vm = MainViewModel()
        // Seconds become zero-padded hh:mm:ss. For example, 125 is 2 min 5 s, giving "00:02:05",
        // and 3725 is 1 h 2 min 5 s, giving "01:02:05".
        mapOf(59L to "00:00:59", 125L to "00:02:05", 3630L to "01:00:30", 3725L to "01:02:05", 7200L to "02:00:00")
            .forEach { (s, text) -> vm.updateDuration(s); assertEquals(text, vm.connectedDuration.value) }
    }

    @Test
    fun connectWithoutNetworkStaysIdle() {
        // With no active network info, the connect stops before it starts.
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val vm = MainViewModel()
        vm.startConnectProcess(false)
        shadowOf(getMainLooper()).idle()
        assertEquals("No network. Please check your network.", ShadowToast.getTextOfLatestToast())
        assertEquals(VpnStatus.Idle, vm.state.value)
    }

    @Test
    fun countryWithoutServersFails() {
        val vm = MainViewModel().apply { selectedProfile = IpInfo(countryCode = "FR") }
        vm.startConnectProcess(false)
        val failed = "Connection failed, please check your network."
        // The failure arrives later, so the test waits for its toast.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == failed })
        shadowOf(getMainLooper()).idle()
        assertEquals(VpnStatus.Idle, vm.state.value)
        // A failReason of -1 and no saved profileId show that the connect stopped before any
        // profile was stored.
        assertEquals("-1", vm.mainModel.failReason)
        assertNull(DataStore.publicStore.getLong("profileId"))
    }
}
