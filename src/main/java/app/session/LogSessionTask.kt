/*
 * Posts a session record, built from device model, build ID and default locale plus a body from
 * AppUtils, to the log service. A successful response or any thrown error ends the attempt. Each
 * unsuccessful response schedules another full attempt, so retries continue until one succeeds or
 * throws.
 */
package app.session

import android.os.Build
import app.AppUtils
import app.network.RetrofitLogApi
import app.network.ApiCallback
import app.network.RetrofitProvider
import app.network.response.ApiResponse
import com.google.gson.JsonObject
import com.fenvetor.vpn.fast.app.RocketApp
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale

object LogSessionTask {
    suspend fun logSession(app: RocketApp) {
        try {
            // The payload has the form model, ":Build/", build ID, ":", then the locale string,
            // for example "Pixel:Build/ABC:en_US".
            val payload = Build.MODEL + ":Build/" + Build.ID + ":" +
                Locale.getDefault()
            val body = AppUtils.buildLogBody("vaimoavkano", JsonObject(), "aviajnvcjanjkvnaklj")

            val response = suspendCancellableCoroutine<ApiResponse> { continuation ->
                RetrofitProvider.logRetrofit.create(RetrofitLogApi::class.java)
                    .logSession(payload, body)
                    .enqueue(ApiCallback(continuation))
            }

            if (response.isSuccessful) return
        } catch (throwable: Throwable) {
            return
        }
        // An unsuccessful response is retried once more after 10 seconds in a new coroutine
        delay(10_000)
        // The new coroutine is detached from the caller, so this call returns right after
        // launching while the next attempt runs independently.
        GlobalScope.launch { logSession(app) }
    }
}
