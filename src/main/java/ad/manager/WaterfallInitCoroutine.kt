/*
 * Fetches ad settings for a country key and token, suspending until the Retrofit callback resumes.
 * On success it logs linkAdm_1, stores element 0 of the JSON data as adInfo and passes that
 * element to AdManager.updateConfig; on failure it logs linkAdm_0.
 */
package ad.manager

import android.os.Bundle
import app.AppUtils
import app.analytics.AnalyticsHolder
import app.dataprovider.CountryPrefs
import app.network.ApiCallback
import app.network.RetrofitApi
import app.network.RetrofitProvider
import app.network.response.ApiResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call

suspend fun initWaterFall() {
    val country = AppUtils.keyOf('6')
    val token = AppUtils.getToken()
    // Suspends until ApiCallback resumes the continuation with the response.
    val response: ApiResponse = suspendCancellableCoroutine { continuation ->
        val retrofit = RetrofitProvider.retrofit
        val service = retrofit.create(RetrofitApi::class.java)
        val call: Call<ApiResponse> = service.getTaggedInfo(country, token)
        // enqueue runs the request asynchronously, so the coroutine stays suspended until
        // ApiCallback resumes it.
        call.enqueue(ApiCallback(continuation))
    }
    if (response.isSuccessful) {
        val bundle = Bundle()
        bundle.putString("canShow", "6")
        AnalyticsHolder.firebaseAnalytics?.logEvent("linkAdm_1", bundle)
        try {
            val array = JSONArray(response.data)
            val adlist = array.getString(0)
            // Saved before the object parse below, so adInfo persists even if element 0 isn't a
            // JSON object.
            val sp = CountryPrefs.sharedPreferences.edit()
            sp.putString("adInfo", adlist)
            sp.apply()
            // Any JSONException here is swallowed, so updateConfig is simply skipped.
            AdManager.updateConfig(array.getJSONObject(0))
        } catch (_: JSONException) {
        }
    } else {
        val bundle = Bundle()
        bundle.putString("canShow", "6")
        AnalyticsHolder.firebaseAnalytics?.logEvent("linkAdm_0", bundle)
    }
}
