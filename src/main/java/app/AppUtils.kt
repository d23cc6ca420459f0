/*
 * Groups helpers for device and app identity read from the system, host latency measured with the
 * system ping binary, and formatting of speeds, days and event bundles. pingAll starts one pingOne
 * per host on the IO dispatcher. It returns only when all of them are done, and each result is
 * written into the IpInfo it was given. buildLogBody gathers the identity helpers into the JSON
 * body used for logging.
 */
package app

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.dataprovider.CommonData
import app.model.IpInfo
import app.model.Speed
import app.model2.MainModel
import com.fenvetor.vpn.fast.app.RocketApp
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

/**
 * Small helpers shared by the pages, the network tasks and the ad code.
 */
object AppUtils {

    /**
     * The request key for a one-character code: the code itself.
     */
    fun keyOf(c: Char): String = c.toString()

    /**
     * The event bundle: "canUse" is the chosen country code lowercased, "-1" when none is chosen.
     */
    @Suppress("UNUSED_PARAMETER")
    fun makeBundle(model: MainModel, ip: IpInfo?): Bundle = Bundle().apply {
        putString("canUse", ip?.countryCode?.lowercase(Locale.getDefault()) ?: "-1")
    }

    /**
     * Pings every host at once and stores each result in its ping.
     */
    suspend fun pingAll(ips: List<IpInfo>, tries: Int) {
        // coroutineScope suspends until every launched ping has finished.
        coroutineScope { ips.forEach { launch { pingOne(it, tries) } } }
    }

    /**
     * Runs the system ping: ping becomes the average round trip in ms, rounded up, or -1 when the
     * host does not answer.
     */
    suspend fun pingOne(ip: IpInfo, tries: Int): IpInfo = withContext(Dispatchers.IO) {
        ip.ping = try {
            // -c sets the number of echo requests and -W waits at most one second for each reply.
            // Error output is merged into standard output, so reading inputStream drains both.
            val process = ProcessBuilder("ping", "-c", "$tries", "-W", "1", ip.host)
                .redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            // Summary line: "rtt min/avg/max/mdev = a/b/c/d ms"; b is the average.
            val rtt = out.lines().firstOrNull { it.startsWith("rtt ") }
            // Example: "= 10.2/23.4/30.1/2.0 ms" gives "23.4" as the second field, and ceil makes
            // it 24. An average under 1 ms still reports 1. A non-zero exit, as when no reply came
            // back, gives -1.
            if (process.waitFor() != 0 || rtt == null) -1
            else ceil(rtt.substringAfter("= ").split("/")[1].toDouble()).toInt().coerceAtLeast(1)
        } catch (e: Exception) {
            -1
        }
        ip
    }

    /**
     * Empty when the default locale has no region.
     */
    fun getCountryCode(): String = Locale.getDefault().country

    fun getVersionName(): String = RocketApp.context.run {
        packageManager.getPackageInfo(packageName, 0).versionName
    } ?: ""

    /**
     * True when both times fall on the same calendar day in the default time zone.
     */
    fun isSameDay(a: Long, b: Long): Boolean {
        // For example, 23:59 and 00:01 on the next day differ in DAY_OF_YEAR and give false. The
        // YEAR check keeps day 1 of two different years apart.
        val x = Calendar.getInstance().apply { timeInMillis = a }
        val y = Calendar.getInstance().apply { timeInMillis = b }
        return x[Calendar.YEAR] == y[Calendar.YEAR] && x[Calendar.DAY_OF_YEAR] == y[Calendar.DAY_OF_YEAR]
    }

    /**
     * The advertising id.
     */
    fun getToken(): String = CommonData.adId ?: ""

    fun getAndroidId(): String =
        Settings.Secure.getString(RocketApp.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Fills json with the device's details; a and b go in unchanged.
     */
    fun buildLogBody(a: String, json: JsonObject, b: String): RequestBody {
        // This mutates the caller's json, so if the same object is reused for another body it
        // keeps these fields.
        json.addProperty("model", Build.MODEL)
        json.addProperty("locale", Locale.getDefault().toString())
        json.addProperty("version", getVersionName())
        json.addProperty("androidId", getAndroidId())
        json.addProperty("adId", getToken())
        json.addProperty("a", a)
        json.addProperty("b", b)
        return RequestBody.create(MediaType.parse("application/json"), json.toString())
    }

    /**
     * For example 512 gives "512" "b/s", 1536 gives "1.5" "kb/s".
     */
    fun formatSpeed(bytesPerSecond: Long): Speed = when {
        bytesPerSecond < 1024 -> Speed("$bytesPerSecond", "b/s")
        // The upper bounds are exclusive: 1023 stays in b/s, 1024 gives "1.0" kb/s, and 1048576
        // gives "1.0" mb/s.
        bytesPerSecond < 1024 * 1024 -> Speed("%.1f".format(bytesPerSecond / 1024.0), "kb/s")
        else -> Speed("%.1f".format(bytesPerSecond / (1024.0 * 1024)), "mb/s")
    }

    /**
     * Fills an ad frame when no ad is there.
     */
    fun placeholderView(): View = TextView(RocketApp.context).apply {
        text = "AD"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * The version name; the beats split it on "." into g, p and f.
     */
    fun dottedValue(): String = getVersionName()
}
