package jobs

import b.d.g0.d
import b.d.g0.e
import b.d.g0.f
import b.d.g0.i
import b.d.g0.j
import b.d.g0.l
import b.d.g0.m
import com.facebook.FacebookSdk
import com.facebook.internal.FeatureManager.Feature
import host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 18: the Facebook helpers over the initialised SDK (its executor does nothing, so no network). */
@RunWith(RobolectricTestRunner::class)
class FacebookHelpersTest {
    @Test
    fun helpers() {
        FacebookSdk.setExecutor { }
        FacebookSdk.setApplicationId("123")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(Host.app)
        m("a.json", """{"k":1}""")
        assertEquals(1, j("a.json", false)!!.getInt("k"))
        assertTrue(d("a.json"))
        assertNull(j("a.json", false))
        m("bad", "x") // unreadable JSON: null, and removed when asked
        assertNull(j("bad", true))
        assertFalse(File(f(), "bad").exists())
        assertEquals("""[[1,"a"],null]""", l(listOf(listOf(1, "a"), null), null).toString())
        assertThrows(IllegalArgumentException::class.java) { l(listOf(Any()), null) }
        assertFalse(i(Feature.Unknown))
        assertTrue(e(Feature.Core))
    }
}
