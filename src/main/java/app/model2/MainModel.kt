/*
 * Fetches a server list from a remote API and logs analytics about the outcome. getIpInfoArr picks
 * one of two Retrofit calls depending on whether a city is given. It suspends until the response
 * arrives, then records success or failure in failReason and in analytics events. Only a
 * successful response with an empty canUse field is parsed into IpInfo entries. Any other response
 * yields an empty list; when canUse is "h", it also starts a detached latency probe whose result
 * is reported as an event.
 */
package app.model2

import android.os.Bundle
import app.AppUtils
import app.analytics.AnalyticsHolder
import app.model.IpInfo
import app.network.RetrofitApi
import app.network.RetrofitProvider
import app.network.ApiCallback
import app.network.response.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray

class MainModel() {

    var lastRequestTime = 0L

    /**
     * Cleared at the start of each getIpInfoArr call and set to "adm" only when the response is
     * not successful.
     */
    var failReason = ""

    suspend fun getIpInfoArr(city: IpInfo?): ArrayList<IpInfo> {
        failReason = ""

        val response: ApiResponse = if (city != null) {
            val key = AppUtils.keyOf('9')
            val countryCode = city.countryCode

            // Suspends until ApiCallback resumes the continuation with the response; this branch
            // sends the city's country code along with the key.
            suspendCancellableCoroutine {
                RetrofitProvider.retrofit.create(RetrofitApi::class.java)
                    .getMallInfo(key, countryCode)
                    .enqueue(ApiCallback(it))
            }
        } else {
            val key = AppUtils.keyOf('9')

            suspendCancellableCoroutine {
                RetrofitProvider.retrofit.create(RetrofitApi::class.java)
                    .getInfoByKey(key)
                    .enqueue(ApiCallback(it))
            }
        }

        val list = ArrayList<IpInfo>()

        if (response.isSuccessful) {
            logEvent("linkAdm_1", Bundle().apply { putString("canShow", "9") })
        } else {
            failReason = "adm"
            logEvent("linkAdm_0", Bundle().apply { putString("canShow", "9") })
        }

        if (response.isSuccessful && response.canUse.isEmpty()) {
            logEvent("used_suc_adm", AppUtils.makeBundle(this, city))

            // Each object maps six keys positionally into IpInfo; a missing key or malformed JSON
            // ends the loop and keeps the entries already added.
            try {
                val array = JSONArray(response.data)

                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)

                    val info = IpInfo(
                        o.getString("illustr"),
                        o.getString("outf"),
                        o.getInt("crim"),
                        o.getString("breeze"),
                        o.getString("electionn"),
                        o.getString("election")
                    )

                    list.add(info)
                }
            } catch (e: Exception) {

            }
        } else {
            val bundle = AppUtils.makeBundle(this, city).apply {
                putString("canUse", response.canUse)
                putString("canShow", "0")
            }

            logEvent("used_fail_A", bundle)

            if (response.canUse == "h") {
                // Runs detached from the caller: the list is returned without waiting, and the
                // probe's events arrive later.
                GlobalScope.launch(Dispatchers.IO) {
                    logEvent("used_fail_APin")

                    val ipInfo = IpInfo(host = "play.google.com")

                    val ip = AppUtils.pingOne(ipInfo, 2)

                    if (!ip.isUnavailable) {
                        val bundle = Bundle()

                        // Latency bucket reported with the event
                        when {
                            ip.ping < 500 -> {
                                // Integer division buckets by hundreds: 250 ms gives i = 2 and
                                // type "200~300", while 50 ms gives i = 0, so the lower bound is
                                // written as 1, giving "1~100".
                                val i = ip.ping / 100

                                val num = if (i == 0) 1 else i * 100

                                bundle.putString("type", "$num~${(i + 1) * 100}")
                            }
                            ip.ping < 1000 -> bundle.putString("type", "500~1000ms")
                            ip.ping < 1500 -> bundle.putString("type", "1000~1500ms")
                            ip.ping < 3000 -> bundle.putString("type", "1500~3000ms")
                            else -> bundle.putString("type", ">3000ms")
                        }

                        logEvent("used_failAPinSuc", bundle)
                    }
                }
            }
        }

        return list
    }

}

/**
 * Does nothing when no analytics instance has been set.
 */
private fun logEvent(key: String, bundle: Bundle? = null) {
    AnalyticsHolder.firebaseAnalytics?.logEvent(key, bundle)
}
