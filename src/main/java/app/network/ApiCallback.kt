/*
 * Bridges an enqueued Retrofit call to a suspended coroutine. Every outcome resumes cont with an
 * ApiResponse rather than an exception.
 */
package app.network

import app.network.response.ApiResponse
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes cont with the body, or with an unsuccessful ApiResponse when there is none or the call
 * fails. Continuation is contravariant, so a Continuation<ApiResponse?> fits too.
 */
class ApiCallback(private val cont: Continuation<ApiResponse>) : Callback<ApiResponse> {
    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        // Retrofit gives a null body for non-2xx answers, so those keep the HTTP code, such as
        // 404, and are unsuccessful.
        resume(response.body() ?: ApiResponse(code = response.code()))
    }

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        resume(ApiResponse())
    }

    private fun resume(value: ApiResponse) {
        // A cancelled caller no longer waits for the answer.
        if (cont is CancellableContinuation && !cont.isActive) return
        cont.resume(value)
    }
}
