package app.network

import com.app.main.network.header.NetworkInfo
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.app.RocketApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit instances; the base URL is the string resource backend_url.
 */
object RetrofitProvider {
    // Every request carries the "head" header.
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("head", NetworkInfo.headString).build())
        }
        .build()

    /** The backend. */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(RocketApp.context.getString(R.string.backend_url))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /** Logs and beats: the same setting names their base URL, so the same instance serves them. */
    val logRetrofit = retrofit
}
