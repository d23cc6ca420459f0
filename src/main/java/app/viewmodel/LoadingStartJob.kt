/*
 * Drives the loading screen. It launches the server-list and location fetches in the caller's
 * scope without waiting for them. It then waits for the boot ad preload, for at least 2.1 s and at
 * most 14.8 s, and always ends by setting LoadingViewModel.loaded to true. Fetched servers go to
 * BestIpLoader and the location JSON to CommonData.jsonData.
 */
package app.viewmodel

import ad.manager.AdManager
import app.AppUtils
import app.ad.model.AdSpace
import app.dataprovider.BestIpLoader
import app.dataprovider.CommonData
import app.model.IpInfo
import app.network.RetrofitProvider
import app.network.RetrofitApi
import app.network.ApiCallback
import app.network.response.ApiResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

class LoadingStartJob(
    private val viewModel: LoadingViewModel,
    private val skipPrefetch: Boolean,
) {
    suspend fun run(scope: CoroutineScope) {
        if (!skipPrefetch) {
            // These children outlive run and are cancelled only with scope.
            scope.launch { fetchServers() }
            scope.launch { fetchLocations() }
        }

        // A timeout only ends the wait, and loaded is still set below.
        withTimeoutOrNull(14800L) { bootAd() }

        viewModel.loaded.value = true
    }

    private suspend fun fetchServers() {
        val api = RetrofitProvider.retrofit.create(RetrofitApi::class.java)
        val apiKey = AppUtils.keyOf('9')
        val resp = suspendCancellableCoroutine<ApiResponse> { cont ->
            api.getInfoByKey(apiKey).enqueue(ApiCallback(cont))
        }
        if (resp.isSuccessful) {
            try {
                val list = ArrayList<IpInfo>()
                // A parse error or missing key in any entry drops the whole list in the empty
                // catch.
                val array = JSONArray(resp.data)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val host = obj.getString("illustr")
                    val method = obj.getString("outf")
                    val port = obj.getInt("crim")
                    val password = obj.getString("breeze")
                    val city = obj.getString("electionn")
                    val country = obj.getString("election")
                    list.add(IpInfo(host, method, port, password, city, country))
                }
                // GlobalScope keeps the load running even after scope is cancelled.
                GlobalScope.launch(Dispatchers.Default) {
                    BestIpLoader.load(list)
                }
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun fetchLocations() {
        val api = RetrofitProvider.retrofit.create(RetrofitApi::class.java)
        val key = AppUtils.keyOf('8')
        val resp = suspendCancellableCoroutine<ApiResponse> { cont ->
            api.getInfoByToken(key).enqueue(ApiCallback(cont))
        }
        val json = resp.data
        // jsonData is replaced only on success and otherwise keeps its old value.
        if (resp.isSuccessful) {
            CommonData.jsonData = json
        }
    }

    /**
     * coroutineScope waits for both children, so a 1 s preload or a null job still takes 2.1 s,
     * while a 5 s preload takes 5 s.
     */
    private suspend fun bootAd() = coroutineScope {
        launch {
            delay(2100L)
        }
        AdManager.preload(AdSpace.BootPageAdverSpace)?.join()
    }
}
