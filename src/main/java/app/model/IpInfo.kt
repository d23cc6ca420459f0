/*
 * Describes one server entry with its connection fields, display name, country code, measured ping
 * and selection flag. It is Serializable, so it can be passed between components.
 */
package app.model

import android.content.Context
import com.fenvetor.vpn.fast.R
import java.io.Serializable
import java.util.Locale

class IpInfo(
    val host: String = "",
    val method: String = "",
    val port: Int = 0,
    val password: String = "",
    var name: String = "Fastest Server",
    var countryCode: String = "",
    var ping: Int = -1,
    var selected: Boolean = false,
) : Serializable {
    /**
     * A ping of -1, which is also the default, marks the server as unavailable.
     */
    val isUnavailable: Boolean get() = ping == -1
    fun getFlagResource(context: Context): Int {
        // The country code is lowercased with spaces removed and looked up as a mipmap by name, so
        // "GB" becomes "gb". When nothing matches, the lookup returns 0 and the unknown flag is
        // used.
        val resourceId =
            context.resources.getIdentifier(
                countryCode.lowercase(Locale.getDefault()).replace(" ", ""),
                "mipmap",
                context.packageName
            )
        return if (resourceId == 0) R.mipmap.unknown else resourceId
    }

    fun isSameCountry(otherIpInfo: IpInfo): Boolean {
        return this.countryCode == otherIpInfo.countryCode
    }
}
