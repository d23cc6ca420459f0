package app.viewmodel

import app.AppUtils
import app.dataprovider.CommonData
import app.network.BeatCallback
import app.network.RetrofitLogApi
import app.network.RetrofitProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The beat while connected: CloseBeatJob's post with "s" = "on", sent at once and then every 60 s
 * until the job is cancelled.
 */
class BeatLoop {
    suspend fun run() {
        val api = RetrofitProvider.logRetrofit.create(RetrofitLogApi::class.java)
        // The version name's parts fill g, p and f, as for CloseBeatJob.
        val values = AppUtils.dottedValue().split(".")
        while (true) {
            val url = "https://${CommonData.connectedIp}/nani/"
            val params = mutableMapOf(
                "va" to "android",
                "g" to values[0],
                "p" to values[1],
                "f" to values[2],
                "I" to AppUtils.getAndroidId(),
                "s" to "on",
                "so" to "N",
            )
            suspendCancellableCoroutine<Unit> { cont ->
                api.postLog(url, params).enqueue(BeatCallback(cont))
            }
            delay(60_000)
        }
    }
}
