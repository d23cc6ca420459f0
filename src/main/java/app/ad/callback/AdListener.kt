package app.ad.callback

/**
 * Lifecycle callbacks for one ad: load success, load failure, close and show.
 */
interface AdListener{
    fun onAdLoaded()
    fun onAdFailed()
    fun onAdClosed()
    fun onAdShown()
}
