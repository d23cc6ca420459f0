/*
 * Declares two logging calls: a JSON body posted to log, and form-encoded beat fields posted to an
 * absolute URL.
 */
package app.network

import app.network.response.ApiResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The session log and the beats.
 */
interface RetrofitLogApi {
    /**
     * payload is sent URL-encoded as the p query parameter alongside the body.
     */
    @POST("log")
    fun logSession(@Query("p") payload: String, @Body body: RequestBody): Call<ApiResponse>

    /**
     * url is absolute: the beat goes to the connected host.
     */
    @FormUrlEncoded
    @POST
    fun postLog(@Url url: String, @FieldMap params: Map<String, String>): Call<ResponseBody>
}
