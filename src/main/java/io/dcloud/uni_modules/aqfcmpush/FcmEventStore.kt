/*
 * Keeps pending push events as one JSON array string in private shared preferences, beside the
 * last known token. enqueueEvent appends and consumePendingEventsJson returns the whole array and
 * clears it; both are synchronized on this object so an append cannot interleave with a drain in
 * the same process.
 */
package io.dcloud.uni_modules.aqfcmpush

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object FcmEventStore {

  private fun prefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(FcmConstants.PREFS_NAME, Context.MODE_PRIVATE)
  }

  @Synchronized
  fun enqueueEvent(context: Context, event: JSONObject) {
    val preferences = prefs(context)
    val raw = preferences.getString(FcmConstants.KEY_PENDING_EVENTS, "[]") ?: "[]"
    // A stored value that fails to parse is replaced by a fresh array, dropping earlier events
    // rather than failing the append.
    val queue = try {
      JSONArray(raw)
    } catch (_: Exception) {
      JSONArray()
    }
    queue.put(event)
    preferences.edit().putString(FcmConstants.KEY_PENDING_EVENTS, queue.toString()).apply()
  }

  @Synchronized
  fun consumePendingEventsJson(context: Context): String {
    val preferences = prefs(context)
    val raw = preferences.getString(FcmConstants.KEY_PENDING_EVENTS, "[]") ?: "[]"
    // Each event is handed out at most once; with nothing queued the result is the string [].
    preferences.edit().remove(FcmConstants.KEY_PENDING_EVENTS).apply()
    return raw
  }

  fun cacheToken(context: Context, token: String?) {
    val preferences = prefs(context)
    val editor = preferences.edit()
    // A null or blank token removes the entry, so getCachedToken then returns null.
    if (token.isNullOrBlank()) {
      editor.remove(FcmConstants.KEY_CACHED_TOKEN)
    } else {
      editor.putString(FcmConstants.KEY_CACHED_TOKEN, token)
    }
    editor.apply()
  }

  fun getCachedToken(context: Context): String? {
    return prefs(context).getString(FcmConstants.KEY_CACHED_TOKEN, null)
  }
}
