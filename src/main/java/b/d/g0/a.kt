@file:JvmName("a")

package b.d.g0

import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import b.d.i0.j_2
import b.d.i0.w
import b.d.i0.y
import b.d.k0.a.c_2
import b.d.k0.b.i_2
import b.d.k_2
import b.d.p
import b.e.b.c.g.a.a5
import b.e.b.c.g.a.an2

import ad.manager.AdManager
import app.ad.base.Ad
import app.ad.base.nativead.GoogleNativeAd
import app.ad.base.nativead.NativeAdBase
import app.ad.model.AdSpace
import com.app.vpn.core.AppUtils
import com.fenvetor.vpn.fast.R
import com.fenvetor.vpn.fast.app.RocketApp
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import d.g.b.g_2

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Marks "is_referrer_updated" in the app events preferences file (mode 0, private). apply() writes
 * in the background, so a read straight after may still see the old value.
 */
fun a() {
    val behaviors = k_2.a_4
    y.e()
    k_2.i.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit()
        .putBoolean("is_referrer_updated", true).apply()
}

/**
 * i(feature) runs inside the callback passed to b.d.i0.k_2.c, not at call time, and its result
 * goes to callback.a.
 */
fun b(feature: Int, callback: j_2) {
    b.d.i0.k_2.c(object : b.d.i0.k_2.c_2() {
        override fun a() {
            callback.a(i(feature))
        }
    })
}

/**
 * builds the view for a loaded native ad
 */
fun NativeAdBase.createAdView(): View? {
    // Stays null unless this is a GoogleNativeAd with a loaded nativeAd, and then the report below
    // is skipped too.
    var unifiedNativeAdView: UnifiedNativeAdView? = null
    if (this is GoogleNativeAd) {
        val nativeAd = this.nativeAd
        if (nativeAd != null) {
            unifiedNativeAdView =
                LayoutInflater.from(RocketApp.getContext()).inflate(R.layout.admob_nat_ad, null, false) as UnifiedNativeAdView
            unifiedNativeAdView.mediaView = unifiedNativeAdView.findViewById<MediaView>(R.id.ad_media)
            unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById(R.id.ad_headline)
            unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById(R.id.ad_body)
            unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById(R.id.ad_call_to_action)
            unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById(R.id.ad_app_icon)
            val headlineView = unifiedNativeAdView.headlineView as TextView
            val googleAd = nativeAd as a5
            var headline: String?
            try {
                headline = googleAd.a_4.d()
            } catch (e: RemoteException) {
                b.e.b.c.c.a.I2("", e)
                headline = null
            }
            headlineView.text = headline
            val mediaView = unifiedNativeAdView.mediaView
            var mediaContent: an2? = null
            try {
                // Media content stays null when O1() returns null or throws, and the view then
                // gets null media.
                if (googleAd.a_4.O1() != null) {
                    mediaContent = an2(googleAd.a_4.O1())
                }
            } catch (e: RemoteException) {
                b.e.b.c.c.a.I2("", e)
            }
            mediaView.setMediaContent(mediaContent)
            // INVISIBLE rather than GONE keeps the layout stable when an asset is missing.
            if (nativeAd.a() == null) {
                unifiedNativeAdView.bodyView.visibility = View.INVISIBLE
            } else {
                unifiedNativeAdView.bodyView.visibility = View.VISIBLE
                (unifiedNativeAdView.bodyView as TextView).text = nativeAd.a()
            }
            if (nativeAd.b() == null) {
                unifiedNativeAdView.callToActionView.visibility = View.INVISIBLE
            } else {
                unifiedNativeAdView.callToActionView.visibility = View.VISIBLE
                (unifiedNativeAdView.callToActionView as Button).text = nativeAd.b()
            }
            if (googleAd.c == null) {
                unifiedNativeAdView.iconView.visibility = View.INVISIBLE
            } else {
                (unifiedNativeAdView.iconView as ImageView).setImageDrawable(googleAd.c.b_5)
                unifiedNativeAdView.iconView.visibility = View.VISIBLE
            }
            // Runs after every asset view is assigned and filled, so they are all in place when
            // the ad is attached.
            unifiedNativeAdView.setNativeAd(this.nativeAd)
        }
    }
    // report
    if (unifiedNativeAdView != null) {
        // Logged only when a view was actually built, tagged with canShowTag.
        val params = Bundle()
        params.putString("canShow", canShowTag)
        logEvent("a_NG_1", params)
    }
    return unifiedNativeAdView
}

/**
 * 删除缓存文件
 */
fun d(fileName: String?): Boolean {
    // Returns false when the directory can't be made or fileName is null; otherwise gives the
    // result of File.delete.
    val instrumentDir = f()
    if (instrumentDir != null && fileName != null) {
        return File(instrumentDir, fileName).delete()
    }
    return false
}

fun e(feature: Int): Boolean {
    // Codes 4 to 12 from g_2.d default to off and all others to on. The stored value under this
    // key is read through b.d.i0.k_2.b.
    val key = "FBSDKFeature" + g_2.g(feature)
    val defaultValue = when (g_2.d(feature)) {
        4, 5, 6, 7, 8, 9, 10, 11, 12 -> false
        else -> true
    }
    val behaviors = k_2.a_4
    y.e()
    return b.d.i0.k_2.b(key, k_2.c, defaultValue)
}

/**
 * cache directory for instrument files
 */
fun f(): File? {
    val behaviors = k_2.a_4
    y.e()
    val cacheDir = k_2.i.cacheDir
    // Returns null only when the directory is missing and mkdirs fails.
    val dir = File(cacheDir, "instrument")
    if (!dir.exists() && !dir.mkdirs()) {
        return null
    }
    return dir
}

fun Ad.increaseClick(adverSpace: AdSpace) {
    val adManager = AdManager
    adverSpace.name
    // Spaces with no stats entry are left untouched.
    val spaceStats = AdManager.statsBySpace.get(adverSpace)
    if (spaceStats != null) {
        // lastTime moves only when the day rolls over. The first click of a new day sets clicks to
        // 1 and resets shows to 0.
        if (AppUtils.isSameDay(spaceStats.lastTime, System.currentTimeMillis())) {
            spaceStats.clickCount = spaceStats.clickCount + 1
        } else {
            spaceStats.clickCount = 1
            spaceStats.showCount = 0
            spaceStats.lastTime = System.currentTimeMillis()
        }
    }
}

fun Ad.increaseShow(adverSpace: AdSpace) {
    val adManager = AdManager
    adverSpace.name
    val spaceStats = AdManager.statsBySpace.get(adverSpace)
    if (spaceStats != null) {
        // Mirrors increaseClick: the first show of a new day sets shows to 1 and resets clicks to
        // 0.
        if (AppUtils.isSameDay(spaceStats.lastTime, System.currentTimeMillis())) {
            spaceStats.showCount = spaceStats.showCount + 1
        } else {
            spaceStats.showCount = 1
            spaceStats.clickCount = 0
            spaceStats.lastTime = System.currentTimeMillis()
        }
    }
}

fun i(feature: Int): Boolean {
    // 1 is always off and 2 is always on, whatever is stored.
    if (1 == feature) {
        return false
    }
    if (2 == feature) {
        return true
    }
    val code = g_2.q(feature)
    // the parent feature is found by clearing the lowest non-zero byte of the code
    val parent: Int
    // Example: 0x010203 gives parent 0x010200, then 0x010000, then g_2.f(0).
    if ((code and 0xff) > 0) {
        parent = g_2.f(code and 0xff.inv())
    } else if ((0xff00 and code) > 0) {
        parent = g_2.f(code and 0xffff.inv())
    } else if ((0xff0000 and code) > 0) {
        parent = g_2.f(code and 0xffffff.inv())
    } else {
        parent = g_2.f(0)
    }
    // The walk stops when the parent is the feature itself. Otherwise a feature is on only if
    // every ancestor is on too.
    if (parent == feature) {
        return e(feature)
    }
    return i(parent) && e(feature)
}

/**
 * 读取缓存文件
 */
fun j(fileName: String?, deleteOnError: Boolean): JSONObject? {
    val instrumentDir = f()
    if (instrumentDir != null && fileName != null) {
        val file = File(instrumentDir, fileName)
        try {
            // Any failure, whether a missing file, an unreadable file or bad JSON, gives null.
            // With deleteOnError the file is removed so it isn't read again.
            val json = w.A(FileInputStream(file))
            return JSONObject(json)
        } catch (e: Exception) {
            if (deleteOnError) {
                d(fileName)
            }
            return null
        }
    }
    return null
}

/**
 * 上报
 */
fun k(key: String?, reports: JSONArray, callback: p.c_2?) {
    // An empty batch sends no request.
    if (reports.length() == 0) {
        return
    }
    val params = JSONObject()
    // If the put fails, nothing is uploaded and the callback is never called.
    try {
        params.put(key, reports.toString())
    } catch (e: JSONException) {
        return
    }
    val behaviors = k_2.a_4
    y.e()
    // Posts to "<k_2.c>/instruments"; e.g. "42" becomes "42/instruments".
    p.m(null, String.format("%s/instruments", k_2.c), params, callback).e()
}

@Throws(JSONException::class)
fun l(value: Any?, converter: c_2?): Any? {
    // null becomes JSONObject.NULL so the key is kept in the output.
    if (value == null) {
        return JSONObject.NULL
    }
    // Only these six types pass through unchanged. Short, Byte and Char fall to the checks below
    // and end in the IllegalArgumentException.
    if (value !is String && value !is Boolean && value !is Double && value !is Float
        && value !is Int && value !is Long
    ) {
        if (value is i_2) {
            // Without a converter the image becomes null, and the parent gets a null value.
            if (converter != null) {
                val imageUri = value.p
                // Non-web URIs are rejected before any JSON is built.
                if (!w.v(imageUri)) {
                    throw b.d.g_2("Only web images may be used in OG objects shared via the web dialog")
                }
                val json = JSONObject()
                try {
                    json.put("url", imageUri.toString())
                    return json
                } catch (e: JSONException) {
                    throw b.d.g_2("Unable to attach images", e)
                }
            }
            return null
        }
        if (value is b.d.k0.b.g_2) {
            val json = JSONObject()
            // Values are converted recursively, so nested lists and objects follow the same rules.
            for (key in value.n.keySet()) {
                json.put(key, l(value.n.get(key), converter))
            }
            return json
        }
        if (value !is List<*>) {
            throw IllegalArgumentException("Invalid object found for JSON serialization: " + value.toString())
        }
        val array = JSONArray()
        for (item in value) {
            array.put(l(item, converter))
        }
        return array
    }
    return value
}

/**
 * save cache
 */
fun m(fileName: String?, content: String?) {
    val instrumentDir = f()
    // FileOutputStream truncates, so the content replaces any earlier file. Write errors are
    // dropped silently.
    if (instrumentDir != null && fileName != null && content != null) {
        val file = File(instrumentDir, fileName)
        try {
            val outStream = FileOutputStream(file)
            // Uses the platform default charset, so the reader must decode with the same one.
            outStream.write(content.toByteArray(Charset.defaultCharset()))
            outStream.close()
        } catch (e: Exception) {
        }
    }
}
