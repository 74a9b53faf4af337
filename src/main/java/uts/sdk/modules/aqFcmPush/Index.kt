/*
 * Exposes FcmBridge operations as top-level functions. Each one first fetches the app context and,
 * when none is available, returns a fallback (false, null or "[]") instead of calling the bridge.
 * The ByJs variants re-export the same functions under their JS names.
 */
package uts.sdk.modules.aqFcmPush

import io.dcloud.uni_modules.aqfcmpush.FcmBridge
import io.dcloud.uts.JsName
import io.dcloud.uts.UTSAndroid

fun ensureInitialized(): Boolean {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return false
    }
    // True means only that the bridge was called with a context, not that initialization
    // succeeded.
    FcmBridge.ensureInitialized(context)
    return true
}

fun prefetchToken(): Boolean {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return false
    }
    FcmBridge.prefetchToken(context)
    return true
}

fun getCachedToken(): String? {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return null
    }
    return FcmBridge.getCachedToken(context)
}

fun consumePendingEventsRaw(): String {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        // An empty JSON array keeps the result parseable as "no events".
        return "[]"
    }
    return FcmBridge.consumePendingEventsRaw(context)
}

fun deleteToken(): Boolean {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return false
    }
    FcmBridge.deleteToken(context)
    return true
}

@JsName("ensureInitialized")
fun ensureInitializedByJs(): Boolean {
    return ensureInitialized()
}

@JsName("prefetchToken")
fun prefetchTokenByJs(): Boolean {
    return prefetchToken()
}

@JsName("getCachedToken")
fun getCachedTokenByJs(): String? {
    return getCachedToken()
}

@JsName("consumePendingEventsRaw")
fun consumePendingEventsRawByJs(): String {
    return consumePendingEventsRaw()
}

@JsName("deleteToken")
fun deleteTokenByJs(): Boolean {
    return deleteToken()
}
