// Stand-in for the Google Mobile Ads SDK ad screen (an ad service, not rebuilt): a page with a word.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/** Shows an interstitial; a tap or back closes it. */
class AdActivity : Activity() {
    private var listener: AdListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows only the word Ad; the SDK's screen shows the served ad.
        setContentView(TextView(this).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setOnClickListener { finish() }
        })
        listener = pending
        pending = null
        listener?.onAdOpened()
    }

    /** Reports the close once, on the main thread (finish may come from elsewhere). */
    override fun finish() {
        super.finish()
        val closed = listener ?: return
        listener = null
        runOnUiThread { closed.onAdClosed() }
    }

    companion object {
        /** The listener of the interstitial that is opening this screen. */
        internal var pending: AdListener? = null
    }
}
