/*
 * Launches the app under Robolectric, waits for a best server to be picked, prints the main page's
 * labels and that server, and checks the connect state label; Backend starts in BeforeClass so
 * RocketApp's startup requests have a server to reach.
 */
package start

import android.widget.TextView
import com.fenvetor.vpn.fast.R
import app.dataprovider.CommonData
import backend.Backend
import host.Host
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the app runs from its loading page into the main page, which is printed. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        /** The backend stand-in starts before RocketApp. */
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @Test
    fun startsIntoTheMainPage() {
        val main = Host.launch().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text
        // The wait's result is not checked: the print runs either way.
        Host.waitFor(10) { CommonData.bestIp.host.isNotEmpty() }
        println("main page: state=${text(R.id.connectState)} location=${text(R.id.locationName)} " +
            "up=${text(R.id.uploadSpeed)} ${text(R.id.uploadUnit)} down=${text(R.id.downloadSpeed)} " +
            "${text(R.id.downloadUnit)} time=${text(R.id.connectTime)}; best server ${CommonData.bestIp.host} " +
            "(${CommonData.bestIp.name}, ping ${CommonData.bestIp.ping} ms)")
        assertEquals(main.getString(R.string.connect_normal), text(R.id.connectState))
    }
}
