/*
 * Checks what RocketApp.onCreate leaves behind under Robolectric, first on a fresh start and then
 * on later starts. The test reads the app's SharedPreferences, the bypass-lan.acl copy in
 * no-backup storage and the FirebaseAnalytics lines captured by ShadowLog. startSetsUpTheApp runs
 * onCreate again after changing prefs, files and the package's lastUpdateTime, so its steps must
 * stay in order: each assertion depends on the state set just before it. usageTagBuckets rewrites
 * f_launchTime and reruns onCreate for each case.
 */
package jobs

import android.app.NotificationManager
import android.util.Base64
import ad.manager.AdManager
import app.ad.model.AdSpace
import app.dataprovider.CountryPrefs
import com.app.main.network.header.NetworkInfo
import com.fenvetor.vpn.fast.app.RocketApp
import com.vpn.core.Core
import com.vpn.core.acl.Acl
import com.vpn.core.preference.DataStore
import host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

/** RocketApp.onCreate. No backend here, so the remote ad config never replaces the start's own. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = Host.app as RocketApp
    /**
     * Private-mode (0) "Dataprovider" preferences, which hold f_launchTime and the saved adInfo
     * config.
     */
    private val prefs get() = app.getSharedPreferences("Dataprovider", 0)
    private val acl get() = File(Core.deviceStorage.noBackupFilesDir, "bypass-lan.acl")
    /**
     * Returns the text after the first '=' in the newest usedDuration line, so "…usedDuration=u6"
     * gives "u6". last throws if no such line was logged.
     */
    private fun usedDuration() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        .last { "usedDuration" in it }.substringAfter('=')

    @Test
    fun startSetsUpTheApp() {
        assertSame(app, RocketApp.context)
        val first = prefs.getLong("f_launchTime", 0)
        assertTrue(first > 0 && CountryPrefs.getPref("f_launchTime", 0L) == first)
        assertEquals("u0", usedDuration())
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // Expected header: Base64 of "<country>/<versionName>" with no line wrap, then an "l"
        // inserted after the fourth character, so "abcdefgh" would become "abcdlefgh".
        val head = Base64.encodeToString("${Locale.getDefault().country}/$version".toByteArray(), Base64.NO_WRAP)
        assertEquals(head.take(4) + "l" + head.drop(4), NetworkInfo.headString)
        // The !! also fails the test if a space has no config at all.
        AdSpace.values().forEach { assertTrue(AdManager.getConfigFor(it)!!.adConfigs.isNotEmpty()) }
        assertArrayEquals(app.assets.open("acl/bypass-lan.acl").readBytes(), acl.readBytes())
        // The stored assetUpdateTime must match the package's lastUpdateTime. The bump further
        // down shows that a mismatch makes the next start copy the ACL again.
        assertEquals(Core.pkgInfo.lastUpdateTime, DataStore.publicStore.getLong("assetUpdateTime"))
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(listOf("service-proxy", "service-subscription", "service-transproxy", "service-vpn"),
            nm.notificationChannels.map { it.id }.sorted())
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("service-vpn").importance)

        // A later start: first launch kept, the saved config wins, old rules moved, ACL files copied only after an update
        prefs.edit().putString("adInfo", """{"connectAdConfig":{"configs":[{"id":"saved-1"}]}}""").commit()
        // A rules file at the location given by the context form of Acl.getFile. After the restart
        // it must be gone, and its text must be readable through the context-free form.
        val oldRules = Acl.getFile("custom-rules-user", app).apply { parentFile!!.mkdirs(); writeText("r") }
        // With lastUpdateTime unchanged, the next start must not copy this file again.
        acl.delete()
        app.onCreate()
        assertEquals(first, prefs.getLong("f_launchTime", 0))
        assertEquals("saved-1", AdManager.getConfigFor(AdSpace.ConnectAdverSpace)!!.adConfigs[0].adId)
        // The saved adInfo replaces the whole config, so spaces it does not name, such as the boot
        // page, have none.
        assertNull(AdManager.getConfigFor(AdSpace.BootPageAdverSpace))
        assertEquals("r", Acl.getFile("custom-rules-user").readText())
        assertFalse(oldRules.exists() || acl.exists())
        // Adding 1000 ms to the shadow package's lastUpdateTime makes the next start count as the
        // first one after an update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime += 1000
        app.onCreate()
        assertTrue(acl.exists())
        assertEquals(Core.pkgInfo.lastUpdateTime, DataStore.publicStore.getLong("assetUpdateTime"))
    }

    /** The usage tag counts calendar days (GMT) since the first launch, in fixed then 30-day buckets. */
    @Test
    fun usageTagBuckets() {
        val day = 86_400_000L
        val now = prefs.getLong("f_launchTime", 0)
        // Each pair is the number of days back from the launch time and the tag expected for it.
        // For example, 7 gives u13, 28 and 60 give u60, and 91 gives u120. In the extra case, now
        // - now % day rounds down to the start of the GMT day, so one millisecond less falls on
        // the previous day.
        val cases = listOf(0 to "u0", 6 to "u6", 7 to "u13", 14 to "u20", 21 to "u27", 28 to "u60", 60 to "u60",
            61 to "u90", 90 to "u90", 91 to "u120").map { (d, tag) -> now - d * day to tag } +
            (now - now % day - 1 to "u1") // a minute before midnight yesterday is a day back
        for ((time, tag) in cases) {
            // commit writes synchronously, so onCreate reads the new time.
            prefs.edit().putLong("f_launchTime", time).commit()
            app.onCreate()
            // The time is the assertion message, so a failure names its case.
            assertEquals("$time", tag, usedDuration())
        }
    }
}
