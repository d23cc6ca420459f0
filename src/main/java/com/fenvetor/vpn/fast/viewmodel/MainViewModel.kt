/*
 * Runs the VPN connect and disconnect flow for a main screen and exposes the status, a per-second
 * connected-time label and traffic speeds as LiveData. startConnectProcess checks the network,
 * then fetches candidate servers within a 15-second limit, pings them and saves the lowest-latency
 * one as the active profile, while an ad is loaded and shown at the same time. Every status change
 * goes through vpnStateChange, which starts or stops the timer, logs analytics events and decides
 * when a ConnectionState goes to adResultLive: at once, or after an ad closes. Lifecycle callbacks
 * track whether the screen is resumed, since ads are only shown then.
 */
package com.fenvetor.vpn.fast.viewmodel

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ad.manager.AdManager
import app.ad.base.BaseAd
import app.ad.callback.AdListener
import app.ad.model.AdShowState
import app.ad.model.AdSpace
import app.analytics.AnalyticsHolder
import app.dataprovider.CommonData
import app.AppUtils.formatSpeed
import app.AppUtils.makeBundle
import app.model.ConnectionState
import app.model.IpInfo
import app.model.Speed
import app.model2.LatencyComparator
import app.model2.MainModel
import app.AppUtils.pingAll
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.app.RocketApp
import com.vpn.core.Core
import com.vpn.core.database.PrivateDatabase
import com.vpn.core.profile.Profile
import com.vpn.core.profile.ProfileManager
import com.vpn.core.service.TrafficStats
import com.vpn.core.service.VpnServiceBinder
import com.vpn.core.service.VpnServiceConnector
import com.vpn.core.state.VpnStatus
import timber.log.Timber
import java.io.IOException
import java.sql.SQLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel : ViewModel(), VpnServiceConnector.Callback, LifecycleObserver {

    /**
     * Starts Idle and is written with postValue, so a read just after a change can still return
     * the previous status.
     */
    val state = MutableLiveData(VpnStatus.Idle)
    var selectedProfile: IpInfo = CommonData.bestIp
    val mainModel: MainModel = MainModel()

    /**
     * Wall-clock millis recorded when Connected is reached; the stop path uses it to log connected
     * minutes.
     */
    private var connectedAt: Long = 0L
    private var timerJob: Job? = null
    var connectedDuration = MutableLiveData("00:00:00")

    var speedLive = MutableLiveData(Pair(Speed("--" , "kb/s") , Speed("--" , "kb/s")))

    /**
     * Last value passed to updateDuration; the timer adds one to it each tick, so
     * updateDuration(0) on connect and on stop restarts the count.
     */
    private var elapsedSeconds = 0L
    private var connectJob: Job? = null
    var mainAdShownAt: Long = 0L

    /**
     * Null until an outcome is published; when an ad is shown for that outcome, the value arrives
     * only after the ad closes or fails.
     */
    val adResultLive = MutableLiveData<ConnectionState?>(null)

    private var adShown = false
    /**
     * Reset to normal on each connect attempt; once it is terminal, reaching Connected publishes
     * the result directly instead of parking it in pendingAdResult.
     */
    private var adState: AdShowState = AdShowState.normal
    private var isResumed = false

    var canShowTag: String = ""

    /**
     * When true, the next Stopped skips the disconnect ad and its analytics; vpnStateChange clears
     * it on every Stopped or Idle.
     */
    var stopHandled = false
    private var lastProfile: IpInfo? = null
    var beatJob: Job? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume(){
        isResumed =true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        isResumed = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        // A connect attempt still running when the screen stops is cancelled and reported as
        // Stopped, which runs the disconnect path.
        if (connectJob?.isActive == true) {
            connectJob?.cancel()
            vpnStateChange(VpnStatus.Stopped)
        }
    }

    fun updateCanShowTag(tag: String) {
        canShowTag = tag
    }

    override fun onTrafficUpdated(timestamp: Long, stats: TrafficStats) {
        // The pair holds the tx rate first and the rx rate second; outside Connected both show
        // default Speed values.
        if (state.value == VpnStatus.Connected) {
            speedLive.value = Pair(formatSpeed(stats.txRate), formatSpeed(stats.rxRate))
        } else {
            speedLive.value = Pair(Speed(), Speed())
        }
    }

    override fun onTrafficPersisted(timestamp: Long) {
    }

    override fun onStateChanged(state: VpnStatus, profileName: String?, message: String?) {
        vpnStateChange(state)
    }

    /**
     * Sets Stopping at once, waits 2 s, sends the close broadcast limited to this app's package,
     * waits 300 ms, then cancels the timer and calls onDone; because it runs in viewModelScope,
     * clearing the ViewModel cancels the remaining steps.
     */
    fun closeVpnService(onDone: (() -> Unit)?) {
        viewModelScope.launch {
            vpnStateChange(VpnStatus.Stopping)
            delay(2000)
            val app = Core.app
            app.sendBroadcast(
                Intent("com.github.shadowsocks.CLOSE").setPackage(app.packageName)
            )
            delay(300)
            timerJob?.cancel()

            onDone?.invoke()
        }
    }


    override fun onBinderDied() {

    }

    override fun onServiceConnected(service: VpnServiceBinder) {
        val status = try {
            // The binder's state integer is used as an index into VpnStatus.values(); a
            // RemoteException falls back to Idle.
            VpnStatus.values()[service.state]
        } catch (e: RemoteException) {
            VpnStatus.Idle
        }
        state.postValue(status)
    }

    override fun onServiceDisconnected() {
    }

    fun isMainAdDue(): Boolean {
        // True once more than 10 s have passed since mainAdShownAt.
        return mainAdShownAt + 10_000L < System.currentTimeMillis()
    }

    fun isTransitioning(): Boolean =
        state.value == VpnStatus.Connecting || state.value == VpnStatus.Stopping

    /**
     * Any state other than Connected, including Connecting or Stopping, starts a new connect
     * attempt.
     */
    fun toggleConnection(connectLastServer: Boolean) {
        if (state.value == VpnStatus.Connected) {
            this.closeVpnService(null)
        } else {
            this.startConnectProcess(connectLastServer)
        }
    }

    /**
     * Result held back while an ad is on screen; both listeners publish it 200 ms after the ad
     * closes or fails and then clear it, so null is published if nothing was parked.
     */
    private var pendingAdResult: ConnectionState? = null
    /**
     * Records the connect ad's outcome in adState, so vpnStateChange knows whether the ad has
     * finished when Connected arrives.
     */
    private val connectAdListener = object : AdListener {
        override fun adFailedShow() {
            adState = AdShowState.failed
            viewModelScope.launch {
                delay(200)
                adResultLive.value = pendingAdResult
                pendingAdResult = null
            }
        }

        override fun adClose() {
            adState = AdShowState.closed
            viewModelScope.launch {
                delay(200)
                adResultLive.value = pendingAdResult
                pendingAdResult = null
            }

        }

        override fun adShow() {
            adShown = true

        }

        override fun adClick() {
        }
    }
    /**
     * Only publishes the parked disconnect result; unlike the connect listener, it leaves adState
     * and adShown unchanged.
     */
    private val disConnectAdListener = object : AdListener {
        override fun adFailedShow() {
            viewModelScope.launch {
                delay(200)
                adResultLive.value = pendingAdResult
                pendingAdResult = null
            }
        }

        override fun adClose() {
            viewModelScope.launch {
                delay(200)
                adResultLive.value = pendingAdResult
                pendingAdResult = null
            }
        }

        override fun adShow() {

        }

        override fun adClick() {
        }
    }

    fun vpnStateChange(newState: VpnStatus) {
        if (newState == VpnStatus.Stopped || newState == VpnStatus.Idle) {
            // Only a Stopped that stopHandled has not flagged gets the disconnect result and ad;
            // Idle, used after a failed attempt, skips both.
            if (newState == VpnStatus.Stopped && !stopHandled) {
                pendingAdResult = ConnectionState(
                    success = false,
                    duration = connectedDuration.value ?: "00:00:00"
                )
                val ad =
                    AdManager.takeCachedAd(AdSpace.ConnectAdverSpace)
                // The cached ad is shown only while the screen is resumed; otherwise the result is
                // published immediately.
                if (isResumed && ad != null) {
                    if (ad is BaseAd) {
                        ad.canShowTag = "unused"
                    }
                    ad.show(disConnectAdListener)
                } else {
                    adResultLive.value = pendingAdResult
                }

                val bundle = Bundle()
                // Connected minutes rounded up: 90,000 ms gives 1.5, logged as "2".
                bundle.putString(
                    "s60",
                    kotlin.math.ceil((System.currentTimeMillis() - connectedAt) / 60000.0)
                        .toInt()
                        .toString()
                )
                bundle.putString("canShow", canShowTag)
                AnalyticsHolder.firebaseAnalytics?.logEvent("unused", bundle)
            }
            stopHandled = false


            // This reset runs even when the state is already Stopped or Idle, because it comes
            // before the equality check.
            updateDuration(0)

            speedLive.value = Pair(Speed(), Speed())

            timerJob?.cancel()
        }


        // Compared against state.value, which may not yet reflect an earlier postValue still
        // queued.
        if (this.state.value == newState) return


        this.state.postValue(newState)

        if (newState == VpnStatus.Connected) {
            val bundle = makeBundle(mainModel, lastProfile)
            AnalyticsHolder.firebaseAnalytics?.logEvent("used_suc", bundle)
            updateDuration(0)

            connectedAt = System.currentTimeMillis()

            timerJob?.cancel()
            // Adds one second to elapsedSeconds each tick, starting from 0; the stop path and
            // closeVpnService cancel it.
            timerJob = viewModelScope.launch {
                while (isActive) {
                    delay(1000)
                    updateDuration(elapsedSeconds + 1)
                }
            }
            // If the connect ad has already closed or failed, the success result is published now;
            // otherwise the ad listener publishes it when the ad ends.
            if (adState.terminal) {
                adResultLive.value = ConnectionState(success = true, duration = "")
            } else {
                pendingAdResult = ConnectionState(success = true, duration = "")
            }
        }

    }

    /**
     * Splits the seconds into two-digit hour, minute and second strings for
     * R.string.connected_time; it sets LiveData.value, so it must run on the main thread. Example:
     * 3725 leaves a remainder of 125 after the hours, giving "01", "02", "05"; 45 gives "00",
     * "00", "45".
     */
    fun updateDuration(seconds: Long) {
        elapsedSeconds = seconds
        fun fmt(value: Long) = String.format("%02d", value)
        var hour = ""
        var minute = ""
        var second = ""
        // Hours have no upper bound, so 360,000 seconds formats the hour as "100".
        if (seconds >= 3600) {
            hour = fmt(seconds / 3600)
            val remainder = seconds % 3600
            if (remainder == 0L) {
                minute = fmt(0)
                second = fmt(0)
            } else if (remainder >= 60) {
                minute = fmt(remainder / 60)
                second = fmt(remainder % 60)
            } else {
                minute = fmt(0)
                second = fmt(seconds % 60)
            }
        } else if (seconds in 60..3599) {
            hour = fmt(0)
            minute = fmt(seconds / 60)
            second = fmt(seconds % 60)
        } else if (seconds < 60) {
            hour = fmt(0)
            minute = fmt(0)
            second = fmt(seconds % 60)
        }

        connectedDuration.value =
            RocketApp.context.resources.getString(R.string.connected_time, hour, minute, second)
    }

    /**
     * Performs one connect attempt as a coroutine; a failure ends in Idle, a success starts the
     * service, and a cancelled attempt ends in Stopped.
     */
    fun startConnectProcess(connectLastServer: Boolean) {
        val appContext: Context = RocketApp.context
        val cm =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        // With no usable network the attempt ends before any state change or job is created.
        if (ni == null || !ni.isAvailable)  {
            AnalyticsHolder.firebaseAnalytics?.logEvent("used_start_noNetwork", null)
            Toast.makeText(
                RocketApp.context,
                "No network. Please check your network.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val bundle = makeBundle(mainModel,if (connectLastServer) null else selectedProfile)
        bundle.putString("canShow", canShowTag)
        AnalyticsHolder.firebaseAnalytics?.logEvent("used_start", bundle)
        adShown = false
        // A previous attempt is cancelled before the new one starts, so only one search and ad
        // sequence runs at a time.
        connectJob?.cancel()
        adState = AdShowState.normal
        connectJob = viewModelScope.launch {
            mainModel.lastRequestTime = System.currentTimeMillis()

            vpnStateChange(VpnStatus.Connecting)
            AdManager.preload(AdSpace.VpnResultAdverSpace)

            // Set once a tested server has been saved as the active profile
            var connected = false
            // Waits for both the server search and the ad section; if 15 s pass first, both are
            // cancelled and connected keeps whatever value it last had.
            coroutineScope {
                withTimeoutOrNull(15_000L) {
                    launch {
                        // connectLastServer passes null to getIpInfoArr instead of the selected
                        // server.
                        lastProfile = if (connectLastServer) null else selectedProfile
                        var ips = mainModel.getIpInfoArr(lastProfile)
                        if (ips.isEmpty()) {
                            // "-1" is set only when the model has not already recorded a reason.
                            if (mainModel.failReason == "") {
                                mainModel.failReason = "-1"
                            }
                            connected = false

                        } else {
                            pingAll(ips, 2)

                            // Entries still marked unavailable after pingAll are dropped; the
                            // first entry in LatencyComparator order becomes the server.
                            var ipsSort = ips.filter { !it.isUnavailable }.sortedWith(LatencyComparator())
                            var result = false
                            if (ipsSort.isNotEmpty()) {
                                val entry = ipsSort[0]


                                // The DAO assigns the id from create; the entry's host and country
                                // are also stored in CommonData.
                                val newProfile = Profile().apply {
                                    CommonData.connectedIp = entry.host
                                    CommonData.connectedCountry = entry.countryCode
                                    host = entry.host
                                    remotePort = entry.port
                                    method = entry.method
                                    password = entry.password
                                    name = entry.name
                                    packageName = RocketApp.context.packageName
                                    tcpFastOpen = true
                                    autoRoute = true
                                    id = 0
                                    userOrder = PrivateDatabase.profileDao.nextOrder() ?: 0L
                                    id = PrivateDatabase.profileDao.create(this)
                                }
                                // A database that cannot be opened is rethrown as IOException; any
                                // other SQLException is logged and replaced by a newly created
                                // default profile.
                                val profile = try {
                                    PrivateDatabase.profileDao.get(newProfile.id)
                                } catch (e1: SQLiteCantOpenDatabaseException) {
                                    throw IOException(e1)
                                } catch (e1: SQLException) {
                                    Timber.w(e1)
                                    null
                                } ?: Profile().apply {
                                    id = 0
                                    userOrder = PrivateDatabase.profileDao.nextOrder() ?: 0L
                                    id = PrivateDatabase.profileDao.create(this)
                                }
                                ProfileManager.setActiveId(profile.id)
                                result = true
                            }
                            connected = result
                            if (connected) {
                                val bundle = makeBundle(mainModel, lastProfile)
                                AnalyticsHolder.firebaseAnalytics?.logEvent("used_suc_tes", bundle)

                            } else {
                                mainModel.failReason = "tes"
                            }
                        }



                    }
                    // Lasts at least 1 s and until any connect-ad preload job finishes, while the
                    // server search keeps running alongside.
                    coroutineScope {
                        launch {
                            delay(1000)
                        }

                        AdManager.preload(AdSpace.ConnectAdverSpace)?.join()
                    }
                    val ad =
                        AdManager.takeCachedAd(AdSpace.ConnectAdverSpace)

                    // Shows the ad only if the screen is resumed, no ad has shown yet in this
                    // attempt and one is cached; otherwise adState becomes failed so Connected
                    // publishes its result directly.
                    if (isResumed && !adShown && ad != null) {
                        adState = AdShowState.show
                        if (ad is BaseAd) {
                            ad.canShowTag = "used"
                        }
                        ad.show(connectAdListener)
                    } else {
                        adState = AdShowState.failed
                        adShown = true
                    }
                }

            }

            if (!connected) {
                val bundle = Bundle()
                // Seconds since the request, rounded up: 15,200 ms is logged as "16".
                bundle.putString(
                    "s1",
                    kotlin.math.ceil((System.currentTimeMillis() - mainModel.lastRequestTime) / 1000.0)
                        .toInt()
                        .toString()
                )
                AnalyticsHolder.firebaseAnalytics?.logEvent("used0", bundle)


                val bundle2 = makeBundle(mainModel, lastProfile)
                bundle2.putString("canShow", mainModel.failReason)
                AnalyticsHolder.firebaseAnalytics?.logEvent("used_fai", bundle2)

                // Idle rather than Stopped, so the disconnect ad and its minute log are skipped.
                vpnStateChange(VpnStatus.Idle)
                Toast.makeText(
                    RocketApp.context,
                    "Connection failed, please check your network.",
                    Toast.LENGTH_SHORT
                ).show()

                return@launch
            }
            // The service is started only if this job has not been cancelled; Connected is not set
            // here and must reach vpnStateChange later, for example through onStateChanged.
            if (isActive) {
                val bundle = Bundle()
                bundle.putString(
                    "s1",
                    kotlin.math.ceil((System.currentTimeMillis() - mainModel.lastRequestTime) / 1000.0)
                        .toInt()
                        .toString()
                )
                AnalyticsHolder.firebaseAnalytics?.logEvent("used1", bundle)


                Core.startService()

                return@launch
            }

            vpnStateChange(VpnStatus.Stopped)
        }

    }
}
