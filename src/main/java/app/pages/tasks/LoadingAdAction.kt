/*
 * Ends the loading page: logs elapsed seconds, shows a cached boot ad if the page is resumed, and
 * hands off to LifecycleLaunchAction. That action runs after the ad opens or fails to show, or at
 * once when there is no ad or the page is not resumed.
 */
package app.pages.tasks

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import app.ad.base.BaseAd
import ad.manager.AdManager
import app.ad.model.AdSpace
import app.analytics.AnalyticsHolder
import com.fenvetor.vpn.fast.pages.LoadingPage
import kotlin.math.ceil

internal class LoadingAdAction(val pageScope: LoadingPage.LoadingPageScope) : () -> Unit {
    override fun invoke() {
        if (!LoadingPage.wasDestroyed) {
            val bundle = Bundle().apply {
                // Elapsed time rounded up to whole seconds, e.g. 2300 ms gives "3".
                putString(
                    "s1",
                    ceil((System.currentTimeMillis() - pageScope.page.startTimeMillis) / 1000.0).toInt()
                        .toString()
                )
            }
            AnalyticsHolder.firebaseAnalytics?.logEvent("open_co_second", bundle)
        }
        with(pageScope.page) {
            val callback = LifecycleLaunchAction(host = this@LoadingAdAction)
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                var ad =
                    AdManager.takeCachedAd(AdSpace.BootPageAdverSpace)
                (ad as? BaseAd)?.canShowTag = if (LoadingPage.wasDestroyed) "open_ho" else "open_co"
                if (ad != null) {
                    // AdCompletionListener calls the callback on adShow or adFailedShow, not on
                    // close.
                    ad.show(AdCompletionListener(this, callback))
                } else {
                    callback.invoke()
                }
            } else {
                callback.invoke()
            }
        }

    }
}
