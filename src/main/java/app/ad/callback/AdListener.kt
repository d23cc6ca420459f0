package app.ad.callback

/**
 * Callbacks for one ad's showing: nothing shown, opened, closed (a native ad's impression) and
 * clicked.
 */
interface AdListener{
    fun adFailedShow()
    fun adShow()
    fun adClose()
    fun adClick()
}
