/*
 * Exercises the imported helpers against an initialised Facebook SDK: a JSON file round trip in
 * the instrument directory, handling of an unreadable file, JSON conversion of nested lists, and
 * feature checks. The SDK is set up first, and every call then runs in order.
 */
package jobs

import b.d.g0.deleteFile
import b.d.g0.isFeatureGateOn
import b.d.g0.getInstrumentDir
import b.d.g0.isEnabled
import b.d.g0.readFile
import b.d.g0.toJSONValue
import b.d.g0.writeFile
import com.facebook.FacebookSdk
import com.facebook.internal.FeatureManager.Feature
import host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Facebook helpers over the initialised SDK (its executor does nothing, so no network). */
@RunWith(RobolectricTestRunner::class)
class FacebookHelpersTest {
    @Test
    fun helpers() {
        // The executor and application id are set before sdkInitialize, so initialisation uses
        // them.
        FacebookSdk.setExecutor { }
        FacebookSdk.setApplicationId("123")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(Host.app)
        // Because readFile was given false, a failed read would leave the file in place. The true
        // case below deletes it.
        writeFile("a.json", """{"k":1}""")
        assertEquals(1, readFile("a.json", false)!!.getInt("k"))
        assertTrue(deleteFile("a.json"))
        assertNull(readFile("a.json", false))
        writeFile("bad", "x") // unreadable JSON: null, and removed when asked
        assertNull(readFile("bad", true))
        assertFalse(File(getInstrumentDir(), "bad").exists())
        // Lists become JSON arrays recursively and null becomes JSON null. A plain Any has no JSON
        // form, so it throws.
        assertEquals("""[[1,"a"],null]""", toJSONValue(listOf(listOf(1, "a"), null), null).toString())
        assertThrows(IllegalArgumentException::class.java) { toJSONValue(listOf(Any()), null) }
        assertFalse(isEnabled(Feature.Unknown))
        assertTrue(isFeatureGateOn(Feature.Core))
    }
}
