@file:JvmName("a")

package b.d.g0

import android.content.Context
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.internal.FeatureManager
import com.facebook.internal.FeatureManager.Feature
import com.facebook.internal.FetchedAppGateKeepersManager
import com.facebook.internal.Utility
import com.facebook.internal.Validate
import com.facebook.share.internal.OpenGraphJSONUtility
import com.facebook.share.model.ShareOpenGraphValueContainer
import com.facebook.share.model.SharePhoto

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Marks "is_referrer_updated" in the app events preferences file (private mode). apply() writes
 * in the background, so a read straight after may still see the old value.
 */
fun markReferrerUpdated() {
    Validate.sdkInitialized()
    FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit()
        .putBoolean("is_referrer_updated", true).apply()
}

/**
 * FeatureManager.isEnabled(feature), what isEnabled(feature) computes, runs once the gatekeepers
 * are loaded, not at call time, and its result goes to callback.onCompleted.
 */
fun checkFeature(feature: FeatureManager.Feature, callback: FeatureManager.Callback) {
    FeatureManager.checkFeature(feature, callback)
}

/**
 * 删除缓存文件
 */
fun deleteFile(fileName: String?): Boolean {
    // Returns false when the directory can't be made or fileName is null; otherwise gives the
    // result of File.delete.
    val instrumentDir = getInstrumentDir()
    if (instrumentDir != null && fileName != null) {
        return File(instrumentDir, fileName).delete()
    }
    return false
}

fun isFeatureGateOn(feature: FeatureManager.Feature): Boolean {
    // These nine features default to off and all others to on. The stored value under this
    // key is read through FetchedAppGateKeepersManager.getGateKeeperForKey.
    val key = "FBSDKFeature" + feature.toString()
    val defaultValue = when (feature) {
        Feature.RestrictiveDataFiltering, Feature.AAM, Feature.PrivacyProtection,
        Feature.SuggestedEvents, Feature.PIIFiltering, Feature.EventDeactivation,
        Feature.Instrument, Feature.CrashReport, Feature.ErrorReport -> false
        else -> true
    }
    Validate.sdkInitialized()
    return FetchedAppGateKeepersManager.getGateKeeperForKey(key, FacebookSdk.getApplicationId(), defaultValue)
}

/**
 * cache directory for instrument files
 */
fun getInstrumentDir(): File? {
    Validate.sdkInitialized()
    val cacheDir = FacebookSdk.getApplicationContext().cacheDir
    // Returns null only when the directory is missing and mkdirs fails.
    val dir = File(cacheDir, "instrument")
    if (!dir.exists() && !dir.mkdirs()) {
        return null
    }
    return dir
}

fun isEnabled(feature: FeatureManager.Feature): Boolean {
    // Unknown is always off and Core is always on, whatever is stored.
    if (FeatureManager.Feature.Unknown == feature) {
        return false
    }
    if (FeatureManager.Feature.Core == feature) {
        return true
    }
    // the parent feature is found by clearing the lowest non-zero byte of the code
    // Example: 0x010203 gives parent 0x010200, then 0x010000, then code 0 (Core).
    val parent = feature.parent
    // The walk stops when the parent is the feature itself. Otherwise a feature is on only if
    // every ancestor is on too.
    if (parent == feature) {
        return isFeatureGateOn(feature)
    }
    return isEnabled(parent) && isFeatureGateOn(feature)
}

/**
 * 读取缓存文件
 */
fun readFile(fileName: String?, deleteOnError: Boolean): JSONObject? {
    val instrumentDir = getInstrumentDir()
    if (instrumentDir != null && fileName != null) {
        val file = File(instrumentDir, fileName)
        try {
            // Any failure, whether a missing file, an unreadable file or bad JSON, gives null.
            // With deleteOnError the file is removed so it isn't read again.
            val json = Utility.readStreamToString(FileInputStream(file))
            return JSONObject(json)
        } catch (e: Exception) {
            if (deleteOnError) {
                deleteFile(fileName)
            }
            return null
        }
    }
    return null
}

/**
 * 上报
 */
fun sendReports(key: String?, reports: JSONArray, callback: GraphRequest.Callback?) {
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
    Validate.sdkInitialized()
    // Posts to "<application id>/instruments"; e.g. "42" becomes "42/instruments".
    GraphRequest.newPostRequest(null, String.format("%s/instruments", FacebookSdk.getApplicationId()), params, callback)
        .executeAsync()
}

@Throws(JSONException::class)
fun toJSONValue(value: Any?, converter: OpenGraphJSONUtility.PhotoJSONProcessor?): Any? {
    // null becomes JSONObject.NULL so the key is kept in the output.
    if (value == null) {
        return JSONObject.NULL
    }
    // Only these six types pass through unchanged. Short, Byte and Char fall to the checks below
    // and end in the IllegalArgumentException.
    if (value !is String && value !is Boolean && value !is Double && value !is Float
        && value !is Int && value !is Long
    ) {
        if (value is SharePhoto) {
            // Without a converter the image becomes null, and the parent gets a null value.
            if (converter != null) {
                val imageUri = value.imageUrl
                // Non-web URIs are rejected before any JSON is built.
                if (!Utility.isWebUri(imageUri)) {
                    throw FacebookException("Only web images may be used in OG objects shared via the web dialog")
                }
                val json = JSONObject()
                try {
                    json.put("url", imageUri.toString())
                    return json
                } catch (e: JSONException) {
                    throw FacebookException("Unable to attach images", e)
                }
            }
            return null
        }
        if (value is ShareOpenGraphValueContainer<*, *>) {
            val json = JSONObject()
            // Values are converted recursively, so nested lists and objects follow the same rules.
            for (key in value.keySet()) {
                json.put(key, toJSONValue(value.get(key), converter))
            }
            return json
        }
        if (value !is List<*>) {
            throw IllegalArgumentException("Invalid object found for JSON serialization: " + value.toString())
        }
        val array = JSONArray()
        for (item in value) {
            array.put(toJSONValue(item, converter))
        }
        return array
    }
    return value
}

/**
 * save cache
 */
fun writeFile(fileName: String?, content: String?) {
    val instrumentDir = getInstrumentDir()
    // FileOutputStream truncates, so the content replaces any earlier file. Write errors are
    // dropped silently.
    if (instrumentDir != null && fileName != null && content != null) {
        val file = File(instrumentDir, fileName)
        try {
            val outStream = FileOutputStream(file)
            // Uses the platform default charset, so the reader must decode with the same one.
            outStream.use {
                outStream.write(content.toByteArray(Charset.defaultCharset()))
            }
        } catch (e: Exception) {
        }
    }
}
