/*
 * Shows the outcome passed in the resultInfo extra and, on every resume, one native ad for the VPN
 * result space. onResume waits for any preload job of that space, then takes one cached ad, so
 * each resume consumes a new ad. It falls back to a placeholder when the space is capped, nothing
 * was loaded, or the ad is not a Google native ad.
 */
package com.fenvetor.vpn.fast.pages

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ad.manager.AdManager
import app.AppUtils
import app.ad.base.nativead.NativeAdBase
import app.ad.model.AdSpace
import app.ads.util.AdHelper
import app.model.ConnectionState
import com.fenvetor.vpn.fast.R
import kotlinx.coroutines.launch

/**
 * Shows how the connect or disconnect ended, the connected time and the result native ad.
 */
class ResultPage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_result)
        // A missing extra gives null, which shows "Disconnected" and an empty time.
        val result = intent.getSerializableExtra("resultInfo") as ConnectionState?
        findViewById<TextView>(R.id.resultState).text =
            if (result?.success == true) getString(R.string.connect_connected) else "Disconnected"
        findViewById<TextView>(R.id.resultTime).text = result?.duration
    }

    override fun onResume() {
        super.onResume()
        // The coroutine is cancelled with the page's lifecycle, so the join below does not outlive
        // the page.
        lifecycleScope.launch {
            // join is skipped when preload returns null, which happens when the space is capped or
            // an ad is already cached.
            AdManager.preload(AdSpace.VpnResultAdverSpace)?.join()
            val ad = AdManager.takeCachedAd(AdSpace.VpnResultAdverSpace)
            val adFrame = findViewById<FrameLayout>(R.id.adFrame)
            // Cleared first so repeated resumes do not stack ad views.
            adFrame.removeAllViews()
            val adView = (ad as? NativeAdBase)?.let {
                it.canShowTag = "vpn_result"
                // Bound before the view is built, so its impression and clicks are counted.
                it.bindCallback(null)
                AdHelper.createAdView(it)
            }
            adFrame.addView(
                adView ?: AppUtils.placeholderView(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back returns to MainActivity.
        finish()
    }
}
