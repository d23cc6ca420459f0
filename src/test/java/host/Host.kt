/*
 * Acts as the Android system inside Robolectric tests. It builds the app's activities and VPN
 * service, delivers service starts, and plays through an interstitial's ad screen. launch resets
 * global state, starts Backend, and wires the service for binding. It then drives LoadingPage
 * while polling started activities until MainActivity appears. waitFor is the pump every step
 * relies on: it advances the paused main looper in 100 ms slices while background threads get real
 * time.
 */
package host

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ad.manager.AdSwitch
import app.lifecycle.PageLifecycle
import backend.Backend
import com.fenvetor.vpn.fast.pages.LoadingPage
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.android.gms.ads.AdActivity
import com.vpn.core.service.CoreVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.TimeUnit

/** The host's part that the system does on a device: it creates the activities and services the app starts. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    var vpn: ServiceController<CoreVpnService>? = null

    /** Runs the main looper while real time passes (for OkHttp and ping) until [done] holds, at most [seconds]. */
    fun waitFor(seconds: Int = 30, done: () -> Boolean): Boolean {
        // The deadline is in real time, but each pass advances the looper clock by 100 ms and
        // sleeps only 10 ms. Looper time therefore runs up to about ten times faster than the wall
        // clock.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Creates the VPN service and hands its binder to bindService. */
    fun vpnService(): ServiceController<CoreVpnService> = Robolectric.buildService(CoreVpnService::class.java).create().also {
        // Later bindService calls for CoreVpnService receive this instance's binder, so the app
        // talks to this same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CoreVpnService::class.java), it.get().onBind(Intent()))
        vpn = it
    }

    /** Delivers the start intents the app sent to the VPN service. */
    fun deliverServiceStarts() {
        // Each pass pops one started-service intent and runs onStartCommand with flags 0 and
        // startId 1. The return exits once the queue is empty, and vpnService must have run first.
        while (true) vpn!!.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 1)
    }

    /** Opens the ad screen an interstitial started over [under], then closes it as the user does. */
    fun showAd(intent: Intent, under: ActivityController<*>?) {
        // The activity underneath is paused first and resumed only after the ad screen is
        // destroyed, matching the order when an activity opens on top.
        under?.pause()
        // setup runs create, start and resume with the interstitial's intent, and finish then
        // closes the screen as the user would.
        val ad = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        ad.get().finish()
        ad.pause().stop().destroy()
        under?.resume()
    }

    /** Resets the process-wide state that a new app process starts without (tests share one JVM). */
    fun fresh() {
        LoadingPage.wasDestroyed = false
        PageLifecycle.firstLaunch = true
        PageLifecycle.startedCount = 0
        AdSwitch.enabled = false
    }

    /** Starts the app at its launcher page, as a new process, and follows it into MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        // Global state is reset first so that state left by a previous test cannot change how
        // LoadingPage behaves.
        fresh()
        Backend.start()
        // Created before LoadingPage so that any bind it makes finds the service.
        vpnService()
        val loading = Robolectric.buildActivity(LoadingPage::class.java).setup()
        var main: ActivityController<MainActivity>? = null
        waitFor {
            // nextStartedActivity removes the intent it returns, so each intent is handled once
            // and other activities are skipped.
            val next = shadowOf(app).nextStartedActivity
            when (next?.component?.className) {
                AdActivity::class.java.name -> showAd(next, loading)
                MainActivity::class.java.name -> main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
            }
            main != null
        }
        // LoadingPage is torn down only after MainActivity exists, as when a launcher page
        // finishes.
        loading.pause().stop().destroy()
        // Robolectric lists the app's bindService among the started services: not a start.
        shadowOf(app).clearStartedServices()
        return main!!
    }
}
