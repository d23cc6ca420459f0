package start

import android.widget.TextView
import com.fenvetor.vpn.fast.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the app runs from its loading page into the main page, which is printed. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun startsIntoTheMainPage() {
        val main = Host.launch().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text
        println("main page: state=${text(R.id.connectState)} location=${text(R.id.locationName)} " +
            "up=${text(R.id.uploadSpeed)} ${text(R.id.uploadUnit)} down=${text(R.id.downloadSpeed)} " +
            "${text(R.id.downloadUnit)} time=${text(R.id.connectTime)}")
        assertEquals(main.getString(R.string.connect_normal), text(R.id.connectState))
    }
}
