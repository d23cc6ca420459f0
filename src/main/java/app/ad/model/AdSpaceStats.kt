/*
 * Each counter is stored in CountryPrefs under the space name plus a _show, _click or _time
 * suffix. Construction restores the stored counts only when the stored time is today; otherwise it
 * zeroes both and stamps the current time. Each setter updates its field and writes it through
 * with apply.
 */
package app.ad.model

import app.dataprovider.CountryPrefs
import app.AppUtils

/** Per-space show and click counters, persisted and reset when the day changes. */
class AdSpaceStats(val adSpace: AdSpace) {

    private var showCount: Int = 0
    private var clickCount: Int = 0
    private var lastTime: Long = 0

    init {

        val lastTime = CountryPrefs.getPref("${adSpace.name}_time", 0L)
        if(AppUtils.isSameDay(lastTime, System.currentTimeMillis())){
            // This local shadows the field, so setLastTime is what copies the stored time into it.
            setLastTime(lastTime)
            setShowCount(CountryPrefs.getPref("${adSpace.name}_show", 0))
            setClickCount(CountryPrefs.getPref("${adSpace.name}_click", 0))
        }else {
            setShowCount(0)
            setClickCount(0)
            setLastTime(System.currentTimeMillis())
        }

    }


    fun getLastTime(): Long = lastTime

    fun getClickCount(): Int {
       // On a later day the getter returns 0 and clears the field, leaving lastTime and the stored
       // value unchanged.
       return if(AppUtils.isSameDay(lastTime, System.currentTimeMillis())){
            clickCount
        }else{
            clickCount = 0
            0
        }
    }

    fun getShowCount(): Int {
        return if(AppUtils.isSameDay(lastTime, System.currentTimeMillis())){
            showCount
        }else {
            showCount = 0
            0
        }
    }

    fun setShowCount(new: Int) {
        showCount = new
        val editor = CountryPrefs.sharedPreferences.edit()
        editor.putInt("${adSpace.name}_show", showCount)
        editor.apply()
    }

    fun setClickCount(new: Int) {
        clickCount = new
        val editor = CountryPrefs.sharedPreferences.edit()
        editor.putInt("${adSpace.name}_click", clickCount)
        editor.apply()
    }

    fun setLastTime(lastTime: Long) {
        this.lastTime = lastTime
        val editor = CountryPrefs.sharedPreferences.edit()
        editor.putLong("${adSpace.name}_time", this.lastTime)
        editor.apply()
    }
}
