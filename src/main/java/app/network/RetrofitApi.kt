/*
 * Declares the backend calls that ApiCallback answers. Every call targets api/<key> under the base
 * URL and differs only in method and query.
 */
package app.network

import app.network.response.ApiResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend; each key is a one-character code from AppUtils.keyOf.
 */
interface RetrofitApi {
    @GET("api/{key}")
    fun getInfoByKey(@Path("key") key: String): Call<ApiResponse>

    @GET("api/{key}")
    fun getMallInfo(@Path("key") key: String, @Query("country") countryCode: String): Call<ApiResponse>

    /**
     * Builds the same request as getInfoByKey.
     */
    @GET("api/{key}")
    fun getInfoByToken(@Path("key") key: String): Call<ApiResponse>

    @GET("api/{key}")
    fun getTaggedInfo(@Path("key") key: String, @Query("token") token: String): Call<ApiResponse>

    @POST("api/{key}")
    fun postInfo(@Path("key") key: String): Call<ApiResponse>
}
