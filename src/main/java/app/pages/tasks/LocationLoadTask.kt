/*
 * Refreshes the location page's server list. It shows a spinning loader and fetches data from the
 * network with a timeout, storing it in CommonData when the call succeeds. It then rebuilds
 * ipInfoList from CommonData.parseIpList, redraws the RecyclerView and hides the loader. On a
 * timeout or a failed response, the list is still rebuilt from whatever CommonData already holds.
 */
package app.pages.tasks

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.AppUtils
import app.dataprovider.CommonData
import app.network.RetrofitApi
import app.network.RetrofitProvider
import app.network.ApiCallback
import app.network.response.ApiResponse
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.LocationPage
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal class LocationLoadTask(private val page: LocationPage) {
    suspend operator fun invoke() {
        val loadingGroup = page.findViewById<Group>(R.id.loadingGroup)
        loadingGroup.visibility = View.VISIBLE
        val loadingImgView = page.findViewById<ImageView>(R.id.loadingImgView)

        // Spins around the view's centre once every 2.6 s and repeats until clearAnimation runs at
        // the end.
        val rotateAnimation = RotateAnimation(
            0f, 359f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = 2600
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = Animation.INFINITE
        loadingImgView.startAnimation(rotateAnimation)

        // withTimeoutOrNull gives null if no response arrives within 9500 ms, which cancels the
        // suspended wait.
        val response = withTimeoutOrNull(9500) {
            suspendCancellableCoroutine<ApiResponse?> { cont ->
                RetrofitProvider.retrofit.create(RetrofitApi::class.java).getInfoByToken(AppUtils.keyOf('8')).enqueue(ApiCallback(cont))
            }
        }
        if (response != null && response.isSuccessful) {
            CommonData.jsonData = response.data
        }

        // Clearing before adding keeps entries from an earlier load from being duplicated.
        page.ipInfoList.clear()
        page.ipInfoList.addAll(CommonData.parseIpList())

        // The adapter may be null, in which case nothing is redrawn.
        page.findViewById<RecyclerView>(R.id.locationRecyclerView).adapter?.notifyDataSetChanged()

        page.findViewById<Group>(R.id.loadingGroup).visibility = View.GONE
        page.findViewById<ImageView>(R.id.loadingImgView).clearAnimation()
    }
}
