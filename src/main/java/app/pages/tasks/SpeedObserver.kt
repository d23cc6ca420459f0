/*
 * Splits each observed pair into upload (first) and download (second) Speed values and writes
 * their speed and unit strings into four main-activity text views.
 */
package app.pages.tasks

import android.widget.TextView
import androidx.lifecycle.Observer
import app.model.Speed
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.MainActivity

internal class SpeedObserver<T>(private val activity: MainActivity) : Observer<T> {
    override fun onChanged(it: T) {
        @Suppress("UNCHECKED_CAST")
        val pair = it as Pair<Speed, Speed>
        activity.findViewById<TextView>(R.id.uploadSpeed).text = pair.first.speed
        activity.findViewById<TextView>(R.id.uploadUnit).text = pair.first.unit
        activity.findViewById<TextView>(R.id.downloadSpeed).text = pair.second.speed
        activity.findViewById<TextView>(R.id.downloadUnit).text = pair.second.unit
    }
}
