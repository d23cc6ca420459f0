package app.pages.tasks

import app.ad.callback.AdListener
import com.fenvetor.vpn.fast.pages.LoadingPage

/**
 * Runs the callback when no ad is shown or when it opens. Click and close events do nothing.
 */
internal class AdCompletionListener(page: LoadingPage, private val callback: (() -> Unit)?) :
    AdListener {
    override fun adFailedShow() {
        callback?.invoke()
    }

    override fun adClick() {}

    override fun adShow() {
        callback?.invoke()
    }

    override fun adClose() {}
}
