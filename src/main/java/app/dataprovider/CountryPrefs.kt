/*
 * Wraps SharedPreferences for two country values: the device country cached from the locale, and a
 * network country that also feeds analytics. sharedPreferences must be assigned before any call,
 * or access throws.
 */
package app.dataprovider

import android.content.SharedPreferences
import app.analytics.AnalyticsHolder
import java.util.Locale

object CountryPrefs {

    lateinit var sharedPreferences: SharedPreferences

    fun getCountry(): String {
        var country = getPref("d_country", "")

        // Only a call with no stored value reads the locale; later calls return the cached country
        // even if the locale changes.
        if (country.isEmpty()) {
            country = Locale.getDefault().country

            sharedPreferences.edit().run {
                putString("d_country", country)
            }.apply()
        }

        return country
    }

    fun getFallbackCountry(defaultValue: String): String {
        return getPref("f_country", defaultValue)
    }

    // Reads a preference of the same type as the default value
    @Suppress("UNCHECKED_CAST")
    fun <T> getPref(key: String, defaultValue: T): T {
        return when (defaultValue) {
            is String -> sharedPreferences.getString(key, defaultValue)
            is Int -> sharedPreferences.getInt(key, defaultValue)
            is Long -> sharedPreferences.getLong(key, defaultValue)
            else -> defaultValue
        } as T
    }


    fun putString(key: String, value: String) {
        sharedPreferences.edit().run {
            putString(key, value)
        }.apply()
    }

    fun putLong(key: String, value:Long) {
        sharedPreferences.edit().run {
            putLong(key, value)
        }.apply()
    }

    fun setNetCountry(country: String) {
        AnalyticsHolder.firebaseAnalytics?.setUserProperty("net_nation", country)

        // Checked before f_country is written, so "open_one" is logged only while no network
        // country has been stored yet.
        if (getFallbackCountry("UN") == "UN") {
            AnalyticsHolder.firebaseAnalytics?.logEvent("open_one", null)
        }

        putString("f_country", country)
    }

}
