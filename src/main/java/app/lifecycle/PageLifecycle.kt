/*
 * Tracks how many activities are started to detect when the app enters and leaves the foreground,
 * and logs Firebase events with the minutes spent away and the seconds spent in front. Each return
 * from the background can open LoadingPage over the last started activity unless AdSwitch.enabled
 * is set or skipLoadingPage is set. A stopped AdActivity gets a delayed finish that sets
 * skipLoadingPage. The counters and flags live in the companion object, shared by every instance
 * and readable elsewhere, while the pending finish job belongs to one instance.
 */
package app.lifecycle

import ad.manager.AdSwitch
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import app.analytics.AnalyticsHolder
import app.dataprovider.CommonData
import com.fenvetor.vpn.fast.pages.LoadingPage
import com.fenvetor.vpn.fast.pages.MainActivity
import com.google.android.gms.ads.AdActivity
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PageLifecycle : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Any destroyed activity cancels the pending delayed finish, not only the ad screen.
        adCloseJob?.cancel()
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
        // A count of zero before the increment means the app is coming to the foreground.
        if (startedCount == 0) {
            foregroundStartTime = System.currentTimeMillis()
            AnalyticsHolder.firebaseAnalytics?.logEvent("open", null)
            // backgroundStartTime stays 0 until the first trip to the background, so a cold start
            // logs no out_min.
            if (backgroundStartTime != 0L) {
                val diff = System.currentTimeMillis() - backgroundStartTime
                val bundle = Bundle().apply {
                    // Minutes are rounded up, so 90000 ms gives 1.5 and is sent as "2".
                    putString("s60", (ceil(diff / 60000.0)).toInt().toString())
                }
                AnalyticsHolder.firebaseAnalytics?.logEvent("out_min", bundle)
            }
        }
        ++startedCount
        val current = currentActivity?.get()
        // The skip flag is consumed by the first start or stop that sees it, so it suppresses
        // exactly one redirect.
        if (skipLoadingPage) {
            skipLoadingPage = false
        }
        else if (firstLaunch && current !is LoadingPage && !AdSwitch.enabled) {
            if (current is MainActivity) {
                CommonData.bestIpFlag = true
            }
            current?.startActivity(Intent(current, LoadingPage::class.java))
        }
        firstLaunch = false

        if (activity is AdActivity) {
            adCloseJob?.cancel()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        --startedCount
        val current = currentActivity?.get()
        if (skipLoadingPage) {
            skipLoadingPage = false
        }
        else if (firstLaunch && current !is LoadingPage && !AdSwitch.enabled) {
            if (current is MainActivity) {
                CommonData.bestIpFlag = true
            }
            current?.startActivity(Intent(current, LoadingPage::class.java))
        }
        if (startedCount == 0) {
            backgroundStartTime = System.currentTimeMillis()
            val diff = System.currentTimeMillis() - foregroundStartTime
            val bundle = Bundle().apply {
                // Seconds are rounded up, so 2500 ms is sent as "3".
                putString("s1", (ceil(diff / 1000.0)).toInt().toString())
            }
            AnalyticsHolder.firebaseAnalytics?.logEvent("in_second", bundle)
        }
        // True only when no started activity remains, arming the redirect for the next start.
        firstLaunch = startedCount == 0
        if (activity is AdActivity) {
            adCloseJob?.cancel()
            // Close a stopped ad screen shortly afterwards, without showing the loading page again
            adCloseJob = GlobalScope.launch {
                delay(200)
                // The checks avoid finishing an ad screen the system or user already closed, and
                // skipLoadingPage is set only when this job finishes it.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.finish()
                    skipLoadingPage = true
                }
            }
        }
    }

    private var adCloseJob: Job? = null

    companion object {
        var firstLaunch = true

        var startedCount = 0

        var currentActivity: WeakReference<Activity>? = null

        var skipLoadingPage = false

        private var foregroundStartTime: Long = 0L

        private var backgroundStartTime: Long = 0L
    }
}
