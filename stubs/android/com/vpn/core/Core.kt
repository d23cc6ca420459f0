// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.UserManager
import android.util.Log
import com.vpn.core.service.CoreVpnService
import timber.log.Timber
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application
    lateinit var configureIntent: ConfigureIntent

    /** Device-protected storage: readable before the user unlocks the device. */
    val deviceStorage: Context get() = app.createDeviceProtectedStorageContext()
    val user: UserManager get() = app.getSystemService(UserManager::class.java)!!
    val pkgInfo: PackageInfo get() = app.packageManager.getPackageInfo(app.packageName, 0)
    val notification: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    fun startService() {
        app.startService(Intent(app, CoreVpnService::class.java))
    }
}

/** The screen the VPN's notification opens. */
class ConfigureIntent(val activity: KClass<out Activity>)

class LogTree : Timber.Tree() {
    // Timber has already appended the stack trace of t to message.
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "Core", message)
    }
}
