// Stand-in for the Google Mobile Ads SDK native ads (an ad service, not rebuilt): plain assets.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener

abstract class NativeAd {
    class Image(val drawable: Drawable)
}

class MediaContent(val drawable: Drawable)

/** A loaded native ad; its events go to [adListener]. */
class UnifiedNativeAd(unitId: String, internal val adListener: AdListener?) {
    /**
     * Fixed assets here; in the SDK they come from the served ad.
     */
    val headline = "Ad $unitId"
    val body: String? = "Sponsored"
    val callToAction: String? = "Open"
    val icon: NativeAd.Image? = NativeAd.Image(ColorDrawable(Color.GRAY))
    val mediaContent: MediaContent? = MediaContent(ColorDrawable(Color.LTGRAY))

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setMediaContent(content: MediaContent?) {
        background = content?.drawable
    }
}

/** Holds a native ad's asset views; set them before [setNativeAd]. */
class UnifiedNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var mediaView: MediaView

    /** Binds [ad]: its impression follows on the main looper, and a click on this view is its click. */
    fun setNativeAd(ad: UnifiedNativeAd?) {
        // An impression follows each bind, shown or not; the SDK waits for the view to be seen.
        Handler(Looper.getMainLooper()).post { ad?.adListener?.onAdImpression() }
        setOnClickListener { ad?.adListener?.onAdClicked() }
    }
}
