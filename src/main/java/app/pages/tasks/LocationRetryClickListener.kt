/*
 * Click handler that only calls the location page's handleBack, whatever view was clicked.
 */
package app.pages.tasks

import android.view.View
import com.fenvetor.vpn.fast.pages.LocationPage

internal class LocationRetryClickListener(private val page: LocationPage) : View.OnClickListener {
    override fun onClick(v: View) {
        page.handleBack()
    }
}
