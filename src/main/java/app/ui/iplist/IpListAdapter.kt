/*
 * Shows server entries in a RecyclerView. Each row has a flag image, a name and a background for
 * its selected or unselected state. Every bind attaches a fresh click handler that reports the
 * row's entry back through the adapter.
 */
package app.ui.iplist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.IpInfo
import com.fenvetor.vpn.fast.R

class IpListAdapter(
    private val ipInfoList: ArrayList<IpInfo>,
    private val context: Context
) :
    RecyclerView.Adapter<IpListAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return ipInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ipInfo = ipInfoList[position]
        holder.flagView?.setImageResource(ipInfo.getFlagResource(context))
        holder.nameView?.text = ipInfo.name
        // The background reflects the selected flag at bind time, so a later change only shows
        // after the row is rebound.
        holder.itemView.setBackgroundResource(if (ipInfo.selected) R.drawable.ip_item_selected else R.drawable.ip_item_unselected)
        holder.itemView.setOnClickListener(IpItemClickListener(ipInfo, this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.ip_item, parent, false))
    }

    /**
     * Read on every click, so setting or replacing it later still affects existing rows. While it
     * is null, clicks do nothing.
     */
    var clickListener: OnIpSelectedListener? = null

    interface OnIpSelectedListener {
        fun onItemSelected(ipInfo: IpInfo)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var flagView: ImageView? = null
        var nameView: TextView? = null

        init {
            // The views are looked up once per holder and reused across binds. If an id is
            // missing, the view stays null and the safe calls skip it.
            flagView = view.findViewById(R.id.ipInfoFlag)
            nameView = view.findViewById(R.id.ipInfoName)
        }
    }
}
