/*
 * Lets a coroutine suspend on a beat request until it ends.
 */
package app.network

import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes cont when the beat has been answered or has failed; the answer is not read.
 */
class BeatCallback(private val cont: Continuation<Unit>) : Callback<ResponseBody> {
    /**
     * Success and failure both resume with Unit, so the caller cannot tell them apart.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = done()

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) = done()

    private fun done() {
        if (cont is CancellableContinuation && !cont.isActive) return
        cont.resume(Unit)
    }
}
