package app.pages.tasks

import app.ad.callback.AdListener
import com.fenvetor.vpn.fast.pages.LoadingPage

/**
 * Runs the callback on load or failure. Shown and closed events do nothing.
 */
internal class AdCompletionListener(page: LoadingPage, private val callback: (() -> Unit)?) :
    AdListener {
    override fun onAdLoaded() {
        callback?.invoke()
    }

    override fun onAdShown() {}

    override fun onAdFailed() {
        callback?.invoke()
    }

    override fun onAdClosed() {}
}
