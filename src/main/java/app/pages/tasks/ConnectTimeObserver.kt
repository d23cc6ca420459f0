/*
 * Writes each observed value into the main activity's connectTime text view.
 */
package app.pages.tasks

import android.widget.TextView
import androidx.lifecycle.Observer
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.pages.MainActivity

internal class ConnectTimeObserver<T>(private val activity: MainActivity) : Observer<T> {
    override fun onChanged(it: T) {
        // Throws ClassCastException if the observed value is not a String.
        activity.findViewById<TextView>(R.id.connectTime).text = it as String
    }
}
