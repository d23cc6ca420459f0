// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.acl

import android.content.Context
import com.vpn.core.Core
import java.io.File

object Acl {
    fun getFile(name: String, context: Context = Core.deviceStorage) = File(context.noBackupFilesDir, "$name.acl")
}
