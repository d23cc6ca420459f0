package app.viewmodel

import app.AppUtils
import app.dataprovider.CommonData
import app.network.BeatCallback
import app.network.RetrofitLogApi
import app.network.RetrofitProvider
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * values needs at least three entries, filling g, p and f in order; fewer throws
 * IndexOutOfBoundsException. state fills s: "off" for the close beat, "on" for BeatLoop's.
 */
class CloseBeatJob(
    private val values: List<String>,
    private val state: String = "off",
) {
    suspend fun run() {
        val api = RetrofitProvider.logRetrofit.create(RetrofitLogApi::class.java)
        val url = buildString {
            append("https://")
            append(CommonData.connectedIp)
            append("/nani/")
        }
        val params = mutableMapOf(
            "va" to "android",
            "g" to values[0],
            "p" to values[1],
            "f" to values[2],
            "I" to AppUtils.getAndroidId(),
            "s" to state,
            "so" to "N",
        )
        // Suspends until BeatCallback resumes it.
        suspendCancellableCoroutine<Unit> { cont ->
            api.postLog(url, params).enqueue(BeatCallback(cont))
        }
    }
}
