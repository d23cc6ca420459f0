/*
 * Sets up the application process at start-up. The part that runs only in the main process stores
 * the static context, switches the default time zone to GMT, starts Firebase analytics and puts
 * the user in a usage-age bucket. It also builds the network header string and gives every ad
 * space an empty list and fresh stats before loading the ad configuration and launching background
 * fetches. The part that runs in every process configures the VPN core, moves old storage, plants
 * logging, copies bundled ACL assets after an update and creates notification channels.
 * CountryPrefs must receive its SharedPreferences before any of its reads.
 */
package com.fenvetor.vpn.fast.app

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Base64
import ad.manager.AdManager
import ad.manager.initWaterFall
import app.ad.model.AdSpace
import app.ad.model.AdSpaceStats
import app.ad.provider.AdSpaceRegistry
import app.analytics.AnalyticsHolder
import app.AppUtils
import app.dataprovider.AdIdInfoLoader
import app.dataprovider.CommonData
import app.dataprovider.CountryPrefs
import app.lifecycle.PageLifecycle
import app.session.FetchIpInfoTask
import app.session.LogSessionTask
import com.app.main.network.header.NetworkInfo
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.vpn.core.ConfigureIntent
import com.vpn.core.Core
import com.vpn.core.LogTree
import com.vpn.core.acl.Acl
import com.vpn.core.bg.BootHandler
import com.vpn.core.database.KeyValuePair
import com.vpn.core.preference.DataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Vector

/**
 * The companion's context is assigned only inside the main-process branch of onCreate, so reading
 * it from any other process throws UninitializedPropertyAccessException.
 */
class RocketApp : Application() {
    companion object {
        lateinit var context: Application
    }

    override fun onCreate() {
        super.onCreate()

        // only the main process sets up analytics and ads
        val myPid = Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If runningAppProcesses is null or has no entry with this pid, the name is null. It then
        // never equals packageName, and the main-process block is skipped.
        val currentProcessName = activityManager.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName

        if (currentProcessName == packageName) {
            // Set first because CountryPrefs.sharedPreferences is read through RocketApp.context
            // further down.
            context = this
            // Set timezone
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"))
            // Firebase is initialized explicitly before Firebase.analytics is read on the next
            // line.
            FirebaseApp.initializeApp(context)
            AnalyticsHolder.firebaseAnalytics = Firebase.analytics

            if (CommonData.adId.isNullOrEmpty()) {
                // The ad id is loaded on the IO dispatcher concurrently with the rest of onCreate,
                // so nothing below can count on it being present.
                GlobalScope.launch(Dispatchers.IO) {
                    AdIdInfoLoader.load()
                }
            }
            registerActivityLifecycleCallbacks(PageLifecycle())

            CountryPrefs.sharedPreferences = RocketApp.context.getSharedPreferences("Dataprovider", Context.MODE_PRIVATE)

            // record the firstlaunch time
            var launchTime = System.currentTimeMillis()
            // A stored value of 0L means no first launch has been recorded yet, so only the very
            // first run writes it.
            val time = CountryPrefs.getPref("f_launchTime", 0L)
            if (time == 0L) {
                CountryPrefs.putLong("f_launchTime", launchTime)
            }
            var nowTime = System.currentTimeMillis()
            // Re-read so that on later runs launchTime holds the stored first-launch instant
            // instead of the current time.
            launchTime = CountryPrefs.getPref("f_launchTime", 0L)
            val nowDate = Date(nowTime)
            val firstLaunchDate = Date(launchTime)
            // Both instants are truncated to midnight in the default zone, which is GMT since the
            // setDefault call above. A first launch at 23:00 and a check at 01:00 the next day
            // therefore count as one day.
            val calendar = Calendar.getInstance()
            calendar.time = nowDate
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val calendarLaunch = Calendar.getInstance()
            calendarLaunch.time = firstLaunchDate
            calendarLaunch[Calendar.HOUR_OF_DAY] = 0
            calendarLaunch[Calendar.MINUTE] = 0
            calendarLaunch[Calendar.SECOND] = 0
            calendarLaunch[Calendar.MILLISECOND] = 0

            nowTime = calendar.time.time
            launchTime = calendarLaunch.time.time

            // Whole days between the two midnights, using 86,400,000 ms per day and integer
            // division.
            val days = ((nowTime - launchTime) / (1000 * 60 * 60 * 24)).toInt()
            // Buckets: 3 days gives "u3", 10 gives "u13", 45 gives "u60". Past 60, days round up
            // to a multiple of 30: 61 gives c=2 and remainder 1, so "u90", while 90 gives exactly
            // "u90". A clock set before the first launch yields a negative day count, which falls
            // into the first branch, for example "u-1".
            val tag = when {
                days < 7 -> {
                    "u$days"
                }
                days in 7..13 -> {
                    "u13"
                }
                days in 14..20 -> {
                    "u20"
                }
                days in 21..27 -> {
                    "u27"
                }

                days in 28..60 -> {
                    "u60"
                }

                else -> {
                    val c = days / 30
                    if (days % 30 == 0) {
                        "u${c * 30}"
                    } else {
                        "u${c * 30 + 30}"
                    }
                }
            }

            AnalyticsHolder.firebaseAnalytics?.setUserProperty("usedDuration", tag)
            // These four properties are reset to "-1" on every main-process start.
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("request_net", "-1")
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("request_nation", "-1")
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("used_net", "-1")
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("used_nation", "-1")
            // net_nation gets the fallback derived from the device country, while device_nation
            // gets the device country itself.
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("net_nation", CountryPrefs.getFallbackCountry(CountryPrefs.getCountry()))
            AnalyticsHolder.firebaseAnalytics?.setUserProperty("device_nation", CountryPrefs.getCountry())

            // request header: base64 of "country/version" with an 'l' inserted at index 4
            val countryCode = AppUtils.getCountryCode()
            val versionName = AppUtils.getVersionName()
            NetworkInfo.countryCode = countryCode
            NetworkInfo.versionName = versionName
            // NO_WRAP keeps the encoding free of line breaks. Example: "US/1.0" encodes to
            // "VVMvMS4w", and inserting 'l' at index 4 gives "VVMvlMS4w". The input always holds
            // at least "/", so the encoding is at least four characters and the insert index is
            // always in range.
            NetworkInfo.headString = String(
                Base64.encode("${NetworkInfo.countryCode}/${NetworkInfo.versionName}".toByteArray(), Base64.NO_WRAP),
                Charsets.UTF_8
            )
            NetworkInfo.headString = StringBuffer(NetworkInfo.headString).insert(4, 'l').toString()

            // Runs before initInHomeAdConfig, so every ad space has its list and stats before the
            // waterfall coroutine is launched.
            initFakeCount()

            initInHomeAdConfig()

            // Both tasks run in GlobalScope, so they are not tied to any lifecycle and run
            // concurrently with each other and with the rest of start-up.
            GlobalScope.launch {
                FetchIpInfoTask.fetchIpInfo()
            }
            GlobalScope.launch {
                LogSessionTask.logSession(this@RocketApp)
            }
        }

        // the following is for shadowsocks
        Core.app = this
        // The core gets MainActivity as the screen its configure intent opens.
        Core.configureIntent = ConfigureIntent(MainActivity::class)

        // From API 24 the config database is moved from the old location. The user's custom rules
        // are copied from the context-based file into the new one, and the old file is deleted so
        // the copy happens only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // migrate old rules database
            Core.deviceStorage.moveDatabaseFrom(this, "config.db")
            val oldRules = Acl.getFile("custom-rules-user", this)
            if (oldRules.canRead()) {
                val newRules = Acl.getFile("custom-rules-user")
                newRules.writeText(oldRules.readText())
                oldRules.delete()
            }
        }
        System.setProperty("kotlinx.coroutines.debug", "on")
        // Logging is planted in every process, not just the main one.
        Timber.plant(LogTree())
        // Boot handling begins only when direct-boot awareness is enabled and the user is already
        // unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DataStore.directBootAware && Core.user.isUserUnlocked) {
            BootHandler.handleBootBegin()
        }
        // copy the bundled ACL files again after the package was updated
        if ((DataStore.publicStore.getLong("assetUpdateTime") ?: -1L) != Core.pkgInfo.lastUpdateTime) {
            // Every file under assets/acl is copied into noBackupFilesDir, overwriting any earlier
            // copy.
            try {
                for (path in assets.list("acl")!!) assets.open("acl/$path").use { input ->
                    File(Core.deviceStorage.noBackupFilesDir, path).outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: IOException) {
                // The error is only logged. The update time is still stored below, so the copy is
                // not attempted again until the package's lastUpdateTime changes.
                Timber.e(e)
            }
            // The stored value is what the comparison above checks on later starts, and
            // fireChanged notifies listeners of the store.
            val lastUpdateTime = Core.pkgInfo.lastUpdateTime
            val pair = KeyValuePair("assetUpdateTime")
            pair.put(lastUpdateTime)
            DataStore.publicStore.kvPairDao.put(pair)
            DataStore.publicStore.fireChanged("assetUpdateTime")
        }
        // Notification channels exist from API 26. The VPN channel uses IMPORTANCE_MIN from API 28
        // and IMPORTANCE_LOW below that, and the "service-nat" channel is deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Core.notification.createNotificationChannels(listOf(
                NotificationChannel("service-vpn", Core.app.getText(R.string.service_vpn),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) NotificationManager.IMPORTANCE_MIN
                    else NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-proxy", Core.app.getText(R.string.service_proxy),
                    NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-transproxy", Core.app.getText(R.string.service_transproxy),
                    NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-subscription", Core.app.getText(R.string.service_subscription),
                    NotificationManager.IMPORTANCE_LOW)))
            Core.notification.deleteNotificationChannel("service-nat")
        }
    }

    /**
     * Inits the in home ad config.
     */
    private fun initInHomeAdConfig(){

        // Base64 text that, once decoded, is parsed as the JSON ad configuration used whenever no
        // valid stored one is available.
        val defaultAdInfo = "ewogICJhZFNob3dOdW0iOiAzNSwKICAiYWRDbGlja051bSI6IDEwLAogICJib290UGFnZUFkQ29uZmlnIjogewogICAgImFkU2hvd051bSI6IDEwLAogICAgImFkQ2xpY2tOdW0iOiAzLAogICAgImNvbmZpZ3MiOiBbCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NDY1NzUzNTQ2NTI2MzkwLzQ2OTgxNTQ0MTMiLAogICAgICAgICJncmFkZSI6IDUsCiAgICAgICAgInR5cGUiOiAiYWRtb2IiLAogICAgICAgICJhZFR5cGUiOiAiaW50QWQiLAogICAgICAgICJsb2FkVGltZSI6IDUKICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY0NjU3NTM1NDY1MjYzOTAvMTc2NzM1NTg1MiIsCiAgICAgICAgImdyYWRlIjogNCwKICAgICAgICAidHlwZSI6ICJhZG1vYiIsCiAgICAgICAgImFkVHlwZSI6ICJpbnRBZCIsCiAgICAgICAgImxvYWRUaW1lIjogNQogICAgICB9LAogICAgICB7CiAgICAgICAgImlkIjogImNhLWFwcC1wdWItNjQ2NTc1MzU0NjUyNjM5MC80OTkyMjg0OTk1IiwKICAgICAgICAiZ3JhZGUiOiAzLAogICAgICAgICJ0eXBlIjogImFkbW9iIiwKICAgICAgICAiYWRUeXBlIjogImludEFkIiwKICAgICAgICAibG9hZFRpbWUiOiAxMAogICAgICB9CiAgICBdCiAgfSwKICAidnBuUmVzdWx0QWRDb25maWciOiB7CiAgICAiYWRTaG93TnVtIjogMTAsCiAgICAiYWRDbGlja051bSI6IDMsCiAgICAiY29uZmlncyI6IFsKICAgICAgewogICAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY0NjU3NTM1NDY1MjYzOTAvOTY0NTg0NTg3NSIsCiAgICAgICAgImdyYWRlIjogNSwKICAgICAgICAidHlwZSI6ICJhZG1vYiIsCiAgICAgICAgImFkVHlwZSI6ICJuYXRBZCIsCiAgICAgICAgImxvYWRUaW1lIjogNQogICAgICB9LAogICAgICB7CiAgICAgICAgImlkIjogImNhLWFwcC1wdWItNjQ2NTc1MzU0NjUyNjM5MC8xNzA3MDA1NDc0IiwKICAgICAgICAiZ3JhZGUiOiA0LAogICAgICAgICJ0eXBlIjogImFkbW9iIiwKICAgICAgICAiYWRUeXBlIjogIm5hdEFkIiwKICAgICAgICAibG9hZFRpbWUiOiA1CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NDY1NzUzNTQ2NTI2MzkwLzgwODA4NDIxMzAiLAogICAgICAgICJncmFkZSI6IDMsCiAgICAgICAgInR5cGUiOiAiYWRtb2IiLAogICAgICAgICJhZFR5cGUiOiAibmF0QWQiLAogICAgICAgICJsb2FkVGltZSI6IDEwCiAgICAgIH0KICAgIF0KICB9LAogICJtYWluUGFnZUFkQ29uZmlnIjogewogICAgImFkU2hvd051bSI6IDEwLAogICAgImFkQ2xpY2tOdW0iOiAzLAogICAgImNvbmZpZ3MiOiBbCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NDY1NzUzNTQ2NTI2MzkwLzkzMTQ2NzMzODciLAogICAgICAgICJncmFkZSI6IDUsCiAgICAgICAgInR5cGUiOiAiYWRtb2IiLAogICAgICAgICJhZFR5cGUiOiAibmF0QWQiLAogICAgICAgICJsb2FkVGltZSI6IDUKICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY0NjU3NTM1NDY1MjYzOTAvNjY4ODUxMDA0MSIsCiAgICAgICAgImdyYWRlIjogNCwKICAgICAgICAidHlwZSI6ICJhZG1vYiIsCiAgICAgICAgImFkVHlwZSI6ICJuYXRBZCIsCiAgICAgICAgImxvYWRUaW1lIjogNQogICAgICB9LAogICAgICB7CiAgICAgICAgImlkIjogImNhLWFwcC1wdWItNjQ2NTc1MzU0NjUyNjM5MC8xNjk1Mzk3MTg4IiwKICAgICAgICAiZ3JhZGUiOiAzLAogICAgICAgICJ0eXBlIjogImFkbW9iIiwKICAgICAgICAiYWRUeXBlIjogIm5hdEFkIiwKICAgICAgICAibG9hZFRpbWUiOiAxMAogICAgICB9CiAgICBdCiAgfSwKICAiY2xvc2VUb01haW5BZENvbmZpZyI6IHsKICAgICJhZFNob3dOdW0iOiAxMCwKICAgICJhZENsaWNrTnVtIjogMywKICAgICJjb25maWdzIjogWwogICAgICB7CiAgICAgICAgImlkIjogImNhLWFwcC1wdWItNjQ2NTc1MzU0NjUyNjM5MC8xMjcyNTMxODM0IiwKICAgICAgICAiZ3JhZGUiOiA1LAogICAgICAgICJ0eXBlIjogImFkbW9iIiwKICAgICAgICAiYWRUeXBlIjogImludEFkIiwKICAgICAgICAibG9hZFRpbWUiOiA1CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NDY1NzUzNTQ2NTI2MzkwLzEwNTA1NTM0NDMiLAogICAgICAgICJncmFkZSI6IDQsCiAgICAgICAgInR5cGUiOiAiYWRtb2IiLAogICAgICAgICJhZFR5cGUiOiAiaW50QWQiLAogICAgICAgICJsb2FkVGltZSI6IDUKICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY0NjU3NTM1NDY1MjYzOTAvMzcwNzEyMzQ4MiIsCiAgICAgICAgImdyYWRlIjogMywKICAgICAgICAidHlwZSI6ICJhZG1vYiIsCiAgICAgICAgImFkVHlwZSI6ICJpbnRBZCIsCiAgICAgICAgImxvYWRUaW1lIjogMTAKICAgICAgfQogICAgXQogIH0sCiAgImNvbm5lY3RBZENvbmZpZyI6IHsKICAgICJhZFNob3dOdW0iOiAxMCwKICAgICJhZENsaWNrTnVtIjogMywKICAgICJjb25maWdzIjogWwogICAgICB7CiAgICAgICAgImlkIjogImNhLWFwcC1wdWItNjQ2NTc1MzU0NjUyNjM5MC81NTY3MDAwMDYwIiwKICAgICAgICAiZ3JhZGUiOiA1LAogICAgICAgICJ0eXBlIjogImFkbW9iIiwKICAgICAgICAiYWRUeXBlIjogImludEFkIiwKICAgICAgICAibG9hZFRpbWUiOiA1CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NDY1NzUzNTQ2NTI2MzkwLzkxODY2ODA4NzgiLAogICAgICAgICJncmFkZSI6IDQsCiAgICAgICAgInR5cGUiOiAiYWRtb2IiLAogICAgICAgICJhZFR5cGUiOiAiaW50QWQiLAogICAgICAgICJsb2FkVGltZSI6IDUKICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY0NjU3NTM1NDY1MjYzOTAvNjM0MTAyNTY4NSIsCiAgICAgICAgImdyYWRlIjogMywKICAgICAgICAidHlwZSI6ICJhZG1vYiIsCiAgICAgICAgImFkVHlwZSI6ICJpbnRBZCIsCiAgICAgICAgImxvYWRUaW1lIjogMTAKICAgICAgfQogICAgXQogIH0KfQ=="


        // A config saved in preferences takes precedence. The bundled default is decoded only when
        // nothing valid is stored.
        val config = CountryPrefs.getPref("adInfo", "")
        try {
            if (config.isEmpty()) {
                AdManager.updateConfig(JSONObject(
                    String(Base64.decode(defaultAdInfo, Base64.NO_WRAP))
                ))
            } else {
                AdManager.updateConfig(JSONObject(config))
            }
        }catch (e: JSONException){
            // A stored config that fails to parse is replaced by the decoded default, so AdManager
            // still receives a configuration.
            AdManager.updateConfig(JSONObject(String(Base64.decode(defaultAdInfo, Base64.NO_WRAP))))
        }

        // init background request ad data
        GlobalScope.launch {
            // Launched only after updateConfig has returned, so the waterfall starts with
            // whichever configuration was applied above.
            initWaterFall()
        }

    }

    /**
     * Puts an empty ad list and fresh stats for every ad space.
     */
    private fun initFakeCount() {
        // Every AdSpace constant gets a new empty Vector, replacing any list already registered
        // for it.
        for (space in AdSpace.values()) {
            AdSpaceRegistry.adsBySpace[space] = Vector()
        }
        for (space in AdSpace.values()) {
            // Every space also gets a new AdSpaceStats, so counts start from zero on each
            // main-process start.
            AdManager.statsBySpace[space] = AdSpaceStats(space)
        }
    }

}
