/*
 * Turns a loaded Google native ad into a filled UnifiedNativeAdView and keeps the per-day counters
 * that AdManager.isCapped reads. createAdView inflates the layout and registers each asset view on
 * the ad view. It then fills or hides each asset, attaches the ad, and logs an event only when a
 * view was built. increaseShow and increaseClick update the AdSpaceStats entry in
 * AdManager.statsBySpace. Both counters restart when the stored last time falls on an earlier day.
 */
package app.ads.util

import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import ad.manager.AdManager
import app.AppUtils
import app.ad.base.Ad
import app.ad.base.nativead.GoogleNativeAd
import app.ad.base.nativead.NativeAdBase
import app.ad.model.AdSpace
import app.util.MLogs
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.app.RocketApp
import com.google.android.gms.ads.formats.MediaContent
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/** Builds native ad views and keeps each space's daily show and click counts. */
object AdHelper {

    /**
     * builds the view for a loaded native ad
     */
    fun createAdView(ad: NativeAdBase): View? = with(ad) {
        // Stays null unless this is a GoogleNativeAd with a loaded nativeAd, and then the report below
        // is skipped too.
        var unifiedNativeAdView: UnifiedNativeAdView? = null
        // Any other NativeAdBase gets null, so callers supply their own fallback view.
        if (this is GoogleNativeAd) {
            val nativeAd = this.nativeAd
            if (nativeAd != null) {
                // Inflated without a parent, so the caller decides where the view goes and with
                // which layout params.
                unifiedNativeAdView =
                    LayoutInflater.from(RocketApp.context).inflate(R.layout.admob_nat_ad, null, false) as UnifiedNativeAdView
                // These lookups expect admob_nat_ad to hold these ids with these view types. The
                // casts below throw if a view is missing or of another type.
                unifiedNativeAdView.mediaView = unifiedNativeAdView.findViewById<MediaView>(R.id.ad_media)
                unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById(R.id.ad_headline)
                unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById(R.id.ad_body)
                unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById(R.id.ad_call_to_action)
                unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById(R.id.ad_app_icon)
                val headlineView = unifiedNativeAdView.headlineView as TextView
                var headline: String?
                try {
                    // Only the headline and media reads are guarded. A RemoteException here leaves
                    // the headline text empty instead of failing the whole view.
                    headline = nativeAd.headline
                } catch (e: RemoteException) {
                    MLogs.i("")
                    headline = null
                }
                headlineView.text = headline
                val mediaView = unifiedNativeAdView.mediaView
                var mediaContent: MediaContent? = null
                try {
                    // Media content stays null when the ad has none or reading it throws, and the view then
                    // gets null media.
                    mediaContent = nativeAd.mediaContent
                } catch (e: RemoteException) {
                    MLogs.i("")
                }
                mediaView.setMediaContent(mediaContent)
                // INVISIBLE rather than GONE keeps the layout stable when an asset is missing.
                if (nativeAd.body == null) {
                    unifiedNativeAdView.bodyView.visibility = View.INVISIBLE
                } else {
                    unifiedNativeAdView.bodyView.visibility = View.VISIBLE
                    (unifiedNativeAdView.bodyView as TextView).text = nativeAd.body
                }
                if (nativeAd.callToAction == null) {
                    unifiedNativeAdView.callToActionView.visibility = View.INVISIBLE
                } else {
                    unifiedNativeAdView.callToActionView.visibility = View.VISIBLE
                    (unifiedNativeAdView.callToActionView as Button).text = nativeAd.callToAction
                }
                if (nativeAd.icon == null) {
                    unifiedNativeAdView.iconView.visibility = View.INVISIBLE
                } else {
                    (unifiedNativeAdView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
                    unifiedNativeAdView.iconView.visibility = View.VISIBLE
                }
                // Runs after every asset view is assigned and filled, so they are all in place when
                // the ad is attached.
                unifiedNativeAdView.setNativeAd(this.nativeAd)
            }
        }
        // report
        if (unifiedNativeAdView != null) {
            // Logged only when a view was actually built, tagged with canShowTag.
            val params = Bundle()
            // canShowTag is whatever the caller set on the ad beforehand, such as "vpn_result"
            // from ResultPage.
            params.putString("canShow", canShowTag)
            logEvent("a_NG_1", params)
        }
        return unifiedNativeAdView
    }

    fun increaseClick(ad: Ad, adverSpace: AdSpace) {
        // Spaces with no stats entry are left untouched.
        val spaceStats = AdManager.statsBySpace.get(adverSpace)
        if (spaceStats != null) {
            // lastTime moves only when the day rolls over. The first click of a new day sets clicks to
            // 1 and resets shows to 0.
            if (AppUtils.isSameDay(spaceStats.getLastTime(), System.currentTimeMillis())) {
                // Example: lastTime earlier today with 2 clicks gives 3 clicks, while shows and
                // lastTime stay as they were.
                spaceStats.setClickCount(spaceStats.getClickCount() + 1)
            } else {
                spaceStats.setClickCount(1)
                spaceStats.setShowCount(0)
                spaceStats.setLastTime(System.currentTimeMillis())
            }
        }
    }

    fun increaseShow(ad: Ad, adverSpace: AdSpace) {
        val spaceStats = AdManager.statsBySpace.get(adverSpace)
        if (spaceStats != null) {
            // Mirrors increaseClick: the first show of a new day sets shows to 1 and resets clicks to
            // 0.
            if (AppUtils.isSameDay(spaceStats.getLastTime(), System.currentTimeMillis())) {
                // Example: 4 shows on the same day become 5. isCapped then compares 5 with the
                // space's showNum and adds it to the global total.
                spaceStats.setShowCount(spaceStats.getShowCount() + 1)
            } else {
                spaceStats.setShowCount(1)
                spaceStats.setClickCount(0)
                spaceStats.setLastTime(System.currentTimeMillis())
            }
        }
    }
}
