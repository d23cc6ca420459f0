/*
 * Forwards a row click to the adapter's current listener, passing that row's server entry.
 */
package app.ui.iplist

import android.view.View
import app.model.IpInfo

class IpItemClickListener(
    private val ipInfo: IpInfo,
    private val adapter: IpListAdapter,
    position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.clickListener?.onItemSelected(ipInfo)
    }
}
