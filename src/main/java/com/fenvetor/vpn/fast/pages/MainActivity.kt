/*
 * Drives the main VPN screen: taps on the connect button, the fast button and the location row
 * start or stop the tunnel through MainViewModel, and status changes coming back through LiveData
 * repaint the button, flag, label and location row. A bound service connector feeds the view
 * model; its update interval is 500 ms while the activity is started and 0 once stopped, and it is
 * rebuilt whenever the public preference store calls releaseVpnBinding. The click handler and the
 * status observer share fastMode and fastSkip, so a switch to fast mode survives the stop it has
 * to go through. Activity results bring back the VPN permission answer (256) and a chosen location
 * (512). onResume fills adFrame with a native ad or a placeholder when the view model says one is
 * due.
 */
package com.fenvetor.vpn.fast.pages

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceDataStore
import ad.manager.AdManager
import app.ad.callback.AdListener
import app.ad.base.nativead.NativeAdBase
import app.ad.model.AdSpace
import app.analytics.AnalyticsHolder
import app.AppUtils
import app.dataprovider.CommonData
import app.model.ConnectionState
import app.model.IpInfo
import app.pages.tasks.ConnectTimeObserver
import app.pages.tasks.SpeedObserver
import app.viewmodel.BeatLoop
import app.viewmodel.CloseBeatJob
import app.viewmodel.MainCloseAction
import app.ads.util.AdHelper
import com.vpn.core.preference.DataStore
import com.vpn.core.preference.StoreReleaseListener
import com.vpn.core.service.VpnServiceConnector
import com.vpn.core.state.VpnStatus
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import java.util.NoSuchElementException

/**
 * Acts as its own click listener for the three tappable views and as the StoreReleaseListener that
 * rebuilds the service binding.
 */
class MainActivity : AppCompatActivity(), StoreReleaseListener, View.OnClickListener {

    /**
     * The one connector of this activity; onCreate connects it with the view model, and
     * releaseVpnBinding clears it field by field and connects it again.
     */
    private val vpnConnector = VpnServiceConnector(true)
    /**
     * True while the current or pending connection was started from fastView; it is passed to
     * toggleConnection and makes the location row show the fastest-server entry.
     */
    var fastMode = false
    var fastSkip = false
    /**
     * True only between onResume and onPause, so the ad coroutine, which can finish late, fills
     * adFrame only while the page is still in front.
     */
    var resumed = false

    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Scoped to the activity, and it must exist before the connector and the observers below
        // use it.
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]

        vpnConnector.connect(this, viewModel)

        lifecycle.addObserver(viewModel)

        findViewById<ImageView>(R.id.connectBg).setOnClickListener(this)

        findViewById<View>(R.id.fastView).setOnClickListener(this)

        findViewById<View>(R.id.locationView).setOnClickListener(this)

        // observeForever keeps statuses coming while the activity is in the background, so
        // CommonData.connectionState stays current; that is why onDestroy removes this observer by
        // hand.
        viewModel.state.observeForever(statusObserver)

        // These two use lifecycle-bound observe, so speed and duration updates reach the screen
        // only while it is started.
        viewModel.speedLive.observe(this, SpeedObserver(this))

        viewModel.connectedDuration.observe(this, ConnectTimeObserver(this))

        // Also observed forever; resultObserver checks for RESUMED itself before opening the
        // result page.
        viewModel.adResultLive.observeForever(resultObserver)

        // From now on the store can call releaseVpnBinding on this activity.
        DataStore.publicStore.registerChangeListener(this)

    }

    override fun onStart() {
        super.onStart()
        vpnConnector.setUpdateInterval(500L)
    }

    override fun onStop() {
        super.onStop()
        vpnConnector.setUpdateInterval(0L)
    }

    override fun onClick(v: View?) {

        // VpnService.prepare returns an intent only while the user still has to grant VPN consent.
        // In that case the connection starts later from request 256 in onActivityResult; otherwise
        // it starts at once with the current fastMode.
        fun startVpn() {

            val prepareIntent = VpnService.prepare(this)

            if (prepareIntent != null) {

                AnalyticsHolder.firebaseAnalytics?.logEvent("v_total", null)

                // Marks that the consent dialog is in front, so the next onResume skips the
                // main-page view event.
                CommonData.vpnPending = true

                startActivityForResult(prepareIntent, 256)

            } else {

                viewModel.toggleConnection(fastMode)

            }

        }

        // Every branch returns early while isTransitioning is true, so taps during a change of
        // state do nothing.
        when (v?.id) {

            R.id.fastView -> {

                if (viewModel.isTransitioning()) return

                // Connected in normal mode: the tunnel must be closed first and then reopened in
                // fast mode. fastSkip is set so the coming Idle or Stopped status does not clear
                // fastMode, and stopHandled is set before the close.
                if (CommonData.connectionState == VpnStatus.Connected && !fastMode) {

                    fastSkip = true
                    fastMode = true

                    viewModel.stopHandled = true

                    // The reconnect and its fast_2 event run inside the callback handed to
                    // closeVpnService, not right after the call.
                    viewModel.closeVpnService {

                        val bundle = AppUtils.makeBundle(viewModel.mainModel, null)

                        bundle.putString("canShow", "fast_2")

                        AnalyticsHolder.firebaseAnalytics?.logEvent("used_start_total", bundle)

                        viewModel.updateCanShowTag("fast_2")

                        viewModel.toggleConnection(fastMode)

                    }

                } else {

                    // Any other case (not connected, or fastMode already set) logs fast_1, sets
                    // fastMode and goes through startVpn, which asks for consent if needed.
                    val bundle = AppUtils.makeBundle(viewModel.mainModel, null)

                    bundle.putString("canShow", "fast_1")

                    AnalyticsHolder.firebaseAnalytics?.logEvent("used_start_total", bundle)

                    fastMode = true

                    viewModel.updateCanShowTag("fast_1")

                    startVpn()

                }

            }

            R.id.connectBg -> {

                if (viewModel.isTransitioning()) return

                // The start event is logged only when the tunnel is not connected; fastMode is
                // cleared and startVpn runs in both cases.
                if (viewModel.state.value != VpnStatus.Connected) {

                    val bundle = AppUtils.makeBundle(viewModel.mainModel, viewModel.selectedProfile)

                    bundle.putString("canShow", "big")

                    AnalyticsHolder.firebaseAnalytics?.logEvent("used_start_total", bundle)

                }

                fastMode = false

                viewModel.updateCanShowTag("big")

                startVpn()

            }

            R.id.locationView -> {

                if (viewModel.isTransitioning()) return

                // In fastMode no profile is sent, so the location page gets a null ipInfo extra.
                val ipInfo = if (fastMode) null else viewModel.selectedProfile

                val i = Intent(this, LocationPage::class.java)

                i.putExtra("ipInfo", ipInfo)

                startActivityForResult(i, 512)

            }

        }

    }

    override fun onDestroy() {

        super.onDestroy()

        // Both forever-observers are removed here, since no lifecycle owner removes them.
        viewModel.state.removeObserver(statusObserver)

        viewModel.adResultLive.removeObserver(resultObserver)

        // Unregistered so the store stops calling releaseVpnBinding on this instance.
        DataStore.publicStore.unregisterChangeListener(this)

        // The binding made in onCreate ends with this instance; a new one binds again.
        if (vpnConnector.callbackRegistered) vpnConnector.service?.unregisterCallback(vpnConnector.serviceCallback)
        if (vpnConnector.connectionActive) unbindService(vpnConnector)

    }

    /**
     * Clears the connector step by step and connects it again. Each remote, unbind or unlink call
     * ignores its exception, and the matching field is reset whether or not the call threw, so
     * connect always starts from an emptied connector.
     */
    override fun releaseVpnBinding(store: PreferenceDataStore, key: String) {
        val connector = vpnConnector
        val service = connector.service
        if (service != null && connector.callbackRegistered) {
            try {
                service.unregisterCallback(connector.serviceCallback)
            } catch (e: RemoteException) {
            }
        }
        connector.callbackRegistered = false
        if (connector.connectionActive) {
            try {
                unbindService(connector)
            } catch (e: IllegalArgumentException) {
            }
        }
        connector.connectionActive = false
        // unlinkToDeath throws NoSuchElementException when no death link is registered; that case
        // is ignored.
        try {
            connector.binder?.unlinkToDeath(connector, 0)
        } catch (e: NoSuchElementException) {
        }
        connector.binder = null
        try {
            connector.service?.stopListening(connector.serviceCallback)
        } catch (e: RemoteException) {
        }
        connector.service = null
        connector.callback = null
        // Reconnects with the view model as the target, as onCreate does.
        vpnConnector.connect(this, viewModel)
    }

    override fun onResume() {

        super.onResume()

        // vpnPending was set just before the consent dialog opened. Reading and clearing it here
        // makes the page-view event skip exactly one resume, the one that returns from that
        // dialog.
        val pending = CommonData.vpnPending

        CommonData.vpnPending = false

        if (!pending)
            AnalyticsHolder.firebaseAnalytics?.logEvent("m_page1", null)

        if (viewModel.isMainAdDue()) {
            AnalyticsHolder.firebaseAnalytics?.logEvent("m_page2", null)
        }

        resumed = true

        // All three ad spaces are preloaded; the main-page space is preloaded again inside the
        // coroutine only to wait on its job, and when preload returns no job the wait is skipped.
        AdManager.preload(AdSpace.ConnectAdverSpace)
        AdManager.preload(AdSpace.VpnResultAdverSpace)
        AdManager.preload(AdSpace.MainPageAdverSpace)

        lifecycleScope.launch {

            val adSpace = AdSpace.MainPageAdverSpace

            AdManager.preload(adSpace)?.join()

            // Checked again after the wait, because the user may have left the page or the ad may
            // no longer be due.
            if (viewModel.isMainAdDue() && resumed) {

                val ad = AdManager.takeCachedAd(adSpace)

                // Any earlier ad or placeholder is removed first, so the frame holds one child.
                findViewById<FrameLayout>(R.id.adFrame).removeAllViews()

                if (ad is NativeAdBase) {
                    ad.canShowTag = "m"
                    val adView = AdHelper.createAdView(ad)
                    if (adView == null) {
                        findViewById<FrameLayout>(R.id.adFrame).addView(
                            AppUtils.placeholderView(),
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        return@launch
                    }
                    // The callback is bound only when a view was built, so adClose fires only for
                    // an ad that was actually added.
                    ad.bindCallback(adCallback)
                    findViewById<FrameLayout>(R.id.adFrame).addView(
                        adView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    return@launch
                }

                // A placeholder fills the frame when the cached ad is not a NativeAdBase. It does
                // the same above when no view could be built.
                findViewById<FrameLayout>(R.id.adFrame).addView(
                    AppUtils.placeholderView(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            }

        }

    }

    /**
     * Runs for every status, even in the background. It stores the status, sets the two user
     * properties ("-1" when not connected), then resets the button and the fast groups to their
     * default look, so each branch below changes only what differs.
     */
    private val statusObserver = Observer<VpnStatus> { status ->
        CommonData.connectionState = status

        if (status == VpnStatus.Connected) {

            val map = mapOf(
                "used_nation" to CommonData.connectedIp,
                "used_net" to CommonData.connectedCountry
            )

            map.forEach { (key, value) -> AnalyticsHolder.firebaseAnalytics?.setUserProperty(key, value) }

        } else {

            val map = mapOf(
                "used_nation" to "-1",
                "used_net" to "-1"
            )

            map.forEach { (key, value) -> AnalyticsHolder.firebaseAnalytics?.setUserProperty(key, value) }

        }

        findViewById<ImageView>(R.id.connectBg).setImageResource(R.mipmap.connect_normal_bg)
        findViewById<Group>(R.id.fastHintGroup).visibility = View.GONE
        findViewById<Group>(R.id.fastGroup).visibility = View.VISIBLE

        when (status) {
            VpnStatus.Idle -> {
                findViewById<ImageView>(R.id.connectFlag)
                    .setImageResource(R.mipmap.connect_flag_connecting)
                findViewById<TextView>(R.id.connectState)
                    .text = resources.getString(R.string.connect_normal)
                // fastSkip lets exactly one return to this idle look keep fastMode: the first of
                // the Idle or Stopped branches to run clears it. That way the stop-then-restart
                // from the fastView tap does not drop fast mode.
                if (!fastSkip) {
                    fastMode = false
                } else {
                    fastSkip = false
                }
                findViewById<ImageView>(R.id.connectBg).clearAnimation()
                updateLocationDisplay(this)
            }
            VpnStatus.Connecting -> {
                findViewById<ImageView>(R.id.connectFlag)
                    .setImageResource(R.mipmap.connect_flag_connecting)
                findViewById<TextView>(R.id.connectState)
                    .text = resources.getString(R.string.connect_connecting)
                startConnectingAnimation(this)
            }
            VpnStatus.Connected -> {
                findViewById<ImageView>(R.id.connectFlag)
                    .setImageResource(R.mipmap.connect_flag_connected)
                findViewById<TextView>(R.id.connectState)
                    .text = resources.getString(R.string.connect_connected)
                findViewById<ImageView>(R.id.connectBg)
                    .setImageResource(R.mipmap.connect_connected_bg)
                if (fastMode) {
                    findViewById<Group>(R.id.fastHintGroup).visibility = View.VISIBLE
                    findViewById<Group>(R.id.fastGroup).visibility = View.GONE
                }
                findViewById<ImageView>(R.id.connectBg).clearAnimation()
                updateLocationDisplay(this@MainActivity)

                // The earlier beat job is cancelled before a new BeatLoop is launched in the view
                // model scope, so this observer never leaves two of them running.
                viewModel.beatJob?.cancel()

                viewModel.beatJob = viewModel.viewModelScope.launch { BeatLoop().run() }

            }
            VpnStatus.Stopping -> {
                findViewById<ImageView>(R.id.connectFlag)
                    .setImageResource(R.mipmap.connect_flag_connecting)
                findViewById<TextView>(R.id.connectState)
                    .text = resources.getString(R.string.connect_disconnecting)
                startConnectingAnimation(this)
            }
            VpnStatus.Stopped -> {
                findViewById<ImageView>(R.id.connectFlag)
                    .setImageResource(R.mipmap.connect_flag_connecting)
                findViewById<TextView>(R.id.connectState)
                    .text = resources.getString(R.string.connect_normal)
                // Same one-shot fastSkip rule as the Idle branch. The location display is refreshed
                // only when fast mode is actually left.
                if (!fastSkip) {
                    fastMode = false
                    updateLocationDisplay(this)
                } else {
                    fastSkip = false
                }
                findViewById<ImageView>(R.id.connectBg).clearAnimation()

                // Only a beat job that is still active is cancelled here, followed by a
                // CloseBeatJob given AppUtils.dottedValue() split on dots; for example "a.b.c"
                // becomes the list [a, b, c].
                val job = viewModel.beatJob

                if (job != null && job.isActive) {

                    viewModel.beatJob?.cancel()

                    val list = AppUtils.dottedValue().split(".")

                    viewModel.viewModelScope.launch { CloseBeatJob(list).run() }

                }
            }
        }
    }

    /**
     * Null values are skipped, including the null this observer writes back below, so clearing
     * does not start a loop. The result page opens only while resumed, but the value is cleared in
     * every case, so each result is handled at most once.
     */
    private val resultObserver = Observer<ConnectionState?> { result ->
        if (result == null) return@Observer
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            val i = Intent(this, ResultPage::class.java)
            i.putExtra("resultInfo", result)
            startActivityForResult(i, 768)
        }
        viewModel.adResultLive.value = null
    }

    private val adCallback = object : AdListener {
        // Only closing the ad matters to this page; the other events are ignored.
        override fun adFailedShow() {}
        override fun adShow() {}
        override fun adClick() {}
        override fun adClose() {
            // The main-page ad's impression records the current time in mainAdShownAt.
            viewModel.mainAdShownAt = System.currentTimeMillis()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            // With consent granted the connection starts with the fastMode chosen at the tap; on
            // refusal it only logs and shows a toast.
            256 -> {
                if (resultCode == RESULT_OK) {

                    AnalyticsHolder.firebaseAnalytics?.logEvent("v_1", null)

                    viewModel.toggleConnection(fastMode)

                } else {

                    AnalyticsHolder.firebaseAnalytics?.logEvent("v_0", null)

                    Toast.makeText(
                        this,
                        "Please allow VPN permission to protect your network security.",
                        Toast.LENGTH_SHORT
                    ).show()

                }

            }
            512 -> {
                if (data != null) {

                    // The extra is cast to IpInfo; a value of any other type would throw
                    // ClassCastException.
                    val extra = data.getSerializableExtra("REUSLT_IPINFO")

                    if (extra != null) {

                        val area = extra as IpInfo

                        // The new profile replaces the old one when its country differs or while
                        // fastMode is set, and a connected tunnel is then closed with
                        // MainCloseAction under the n_page tag. The same country outside fastMode
                        // keeps the current profile.
                        if (!viewModel.selectedProfile.isSameCountry(area) || fastMode) {

                            viewModel.selectedProfile = area

                            if (viewModel.state.value == VpnStatus.Connected) {

                                viewModel.stopHandled = true

                                viewModel.canShowTag = "n_page"

                                viewModel.closeVpnService(MainCloseAction(viewModel))

                            }

                        }

                        // The location row is redrawn from selectedProfile whenever a location
                        // came back, changed or not.
                        val profile = viewModel.selectedProfile

                        findViewById<ImageView>(R.id.locationFlag)
                            .setImageResource(profile.getFlagResource(this))

                        findViewById<TextView>(R.id.locationName).text = viewModel.selectedProfile.name

                    }

                }

            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity and its
     * binding stay alive.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    private companion object {
        /**
         * The profile is null only in fastMode, which shows the fastest-server icon and label;
         * otherwise the selected profile's flag and name are shown.
         */
        fun updateLocationDisplay(activity: MainActivity) {
            val profile = if (activity.fastMode) null else activity.viewModel.selectedProfile
            if (profile == null) {
                activity.findViewById<ImageView>(R.id.locationFlag)
                    .setImageResource(R.mipmap.icon_fastest)
                activity.findViewById<TextView>(R.id.locationName).text = "Fastest Server"
            } else {
                activity.findViewById<ImageView>(R.id.locationFlag)
                    .setImageResource(profile.getFlagResource(activity))
                activity.findViewById<TextView>(R.id.locationName).text = profile.name
            }
        }

        /**
         * Swaps in the connecting image and spins it around its own centre, 0 to 359 degrees every
         * 2500 ms with no end, at a linear and steady speed. The Idle, Connected and Stopped
         * branches stop it with clearAnimation.
         */
        fun startConnectingAnimation(activity: MainActivity) {
            activity.findViewById<ImageView>(R.id.connectBg)
                .setImageResource(R.mipmap.connecting)
            val animation = RotateAnimation(
                0f, 359f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 2500
                repeatCount = RotateAnimation.INFINITE
                interpolator = LinearInterpolator()
            }
            activity.findViewById<ImageView>(R.id.connectBg).startAnimation(animation)
        }
    }
}
