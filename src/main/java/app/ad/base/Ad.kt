/*
 * Common contract: validity, ranking level, suspending load, and showing with a listener.
 */
package app.ad.base

import app.ad.callback.AdListener

interface Ad {
    fun isValid(): Boolean
    fun getLevel(): Int
    suspend fun loadAd(): Ad?
    fun show(listener: AdListener?)
}
