/*
 * Polls a lookup endpoint until it answers successfully. It then stores the second entry of the
 * response's country array as the network country and logs an analytics event. The Retrofit
 * callback is bridged into the suspending caller through a cancellable continuation, so cancelling
 * the coroutine ends the polling.
 */
package app.session

import app.AppUtils
import app.analytics.AnalyticsHolder
import app.dataprovider.CountryPrefs
import app.network.RetrofitApi
import app.network.ApiCallback
import app.network.RetrofitProvider
import app.network.response.ApiResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object FetchIpInfoTask {
    suspend fun fetchIpInfo() {
        // Repeats the lookup every 11 seconds until a successful response arrives
        while (true) {
            val endpoint = AppUtils.keyOf('7')
            val response = suspendCancellableCoroutine<ApiResponse> { continuation ->
                RetrofitProvider.retrofit.create(RetrofitApi::class.java)
                    .postInfo(endpoint)
                    .enqueue(ApiCallback(continuation))
            }

            if (response.isSuccessful) {
                try {
                    // Any parsing failure, such as missing JSON or an array with fewer than two
                    // items, is ignored but still ends the loop, so no retry follows.
                    val countries = JSONObject(response.data).getJSONArray("country")
                    CountryPrefs.setNetCountry(countries.getString(1))
                    AnalyticsHolder.firebaseAnalytics?.logEvent("open_co_net", null)
                } catch (e: Exception) {
                }
                return
            }
            delay(11_000)
        }
    }
}
