/*
 * Connects Firebase Cloud Messaging to a persisted event queue. Token fetches, incoming messages
 * and notification clicks each become a small JSON event with a type field, appended through
 * FcmEventStore; a caller later drains all of them as one JSON array string via
 * consumePendingEventsRaw. prefetchToken and deleteToken first run ensureInitialized, which
 * creates the default app if none exists and, on Android O and later, the notification channel.
 * The cached token in FcmEventStore is shared with FcmMessagingService, so prefetchToken queues a
 * token event only when the fetched value differs from the cached one.
 */
package io.dcloud.uni_modules.aqfcmpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object FcmBridge {

  private const val TAG = "AqFcmPush"

  @JvmStatic
  fun ensureInitialized(context: Context) {
    // Initialisation runs only when no app exists, so repeated calls skip it.
    if (FirebaseApp.getApps(context).isEmpty()) {
      FirebaseApp.initializeApp(context)
    }
    ensureNotificationChannel(context)
  }

  @JvmStatic
  fun prefetchToken(context: Context) {
    try {
      ensureInitialized(context)
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) {
          Log.w(TAG, "prefetchToken failed", task.exception)
          return@addOnCompleteListener
        }
        val token = task.result
        // A blank result is dropped without touching the cache or the queue.
        if (token.isNullOrBlank()) {
          return@addOnCompleteListener
        }
        // Read before overwriting: fetching the same token again queues nothing, while a change
        // from token A to token B queues one token event.
        val cached = FcmEventStore.getCachedToken(context)
        FcmEventStore.cacheToken(context, token)
        if (cached != token) {
          val event = JSONObject()
          event.put("type", FcmConstants.EVENT_TYPE_TOKEN)
          event.put("token", token)
          FcmEventStore.enqueueEvent(context, event)
        }
      }
    } catch (error: Exception) {
      Log.e(TAG, "prefetchToken error", error)
    }
  }

  @JvmStatic
  fun deleteToken(context: Context) {
    try {
      ensureInitialized(context)
      // The cache is cleared before the asynchronous delete, so getCachedToken returns null at
      // once even if the delete later fails; no event is queued here.
      FcmEventStore.cacheToken(context, null)
      FirebaseMessaging.getInstance().deleteToken().addOnFailureListener { error ->
        Log.w(TAG, "deleteToken failed", error)
      }
    } catch (error: Exception) {
      Log.e(TAG, "deleteToken error", error)
    }
  }

  @JvmStatic
  fun getCachedToken(context: Context): String? {
    return FcmEventStore.getCachedToken(context)
  }

  @JvmStatic
  fun consumePendingEventsRaw(context: Context): String {
    return FcmEventStore.consumePendingEventsJson(context)
  }

  @JvmStatic
  fun handleIncomingMessage(
    context: Context,
    title: String?,
    body: String?,
    data: Map<String, String>
  ) {
    val payload = extractPayload(data, null)
    // A message is skipped only when it has no payload and neither title nor body; a non-empty
    // data map is always serialised by extractPayload, so any data-only message with at least one
    // key is queued.
    if (payload.isNullOrBlank() && (title.isNullOrBlank() && body.isNullOrBlank())) {
      return
    }
    // Notification title and body win; the data keys title and content are used only when those
    // are null.
    enqueuePushEvent(
      context = context,
      eventType = FcmConstants.EVENT_TYPE_MESSAGE,
      payload = payload,
      title = title ?: data[FcmConstants.DATA_KEY_TITLE],
      content = body ?: data[FcmConstants.DATA_KEY_CONTENT]
    )
  }

  @JvmStatic
  fun handleNotificationClick(context: Context, extras: Bundle?) {
    val payload = extractPayload(null, extras)
    // The plain title and content extras are tried before the gcm.notification ones; unlike
    // incoming messages, a click is queued even when every field is missing.
    val title = extras?.getString(FcmConstants.DATA_KEY_TITLE)
      ?: extras?.getString("gcm.notification.title")
    val content = extras?.getString(FcmConstants.DATA_KEY_CONTENT)
      ?: extras?.getString("gcm.notification.body")
    enqueuePushEvent(
      context = context,
      eventType = FcmConstants.EVENT_TYPE_CLICK,
      payload = payload,
      title = title,
      content = content
    )
  }

  /**
   * Returns the explicit payload entry from data, else from extras, else the whole non-empty map
   * or bundle as a JSON object string, else null. For example, data holding payload "" and id "7"
   * skips the blank payload and yields a JSON string containing both keys.
   */
  private fun extractPayload(
    data: Map<String, String>?,
    extras: Bundle?
  ): String? {
    val fromData = data?.get(FcmConstants.DATA_KEY_PAYLOAD)
    if (!fromData.isNullOrBlank()) {
      return fromData
    }

    val fromExtras = extras?.getString(FcmConstants.DATA_KEY_PAYLOAD)
    if (!fromExtras.isNullOrBlank()) {
      return fromExtras
    }

    // No explicit payload: serialise the whole data map or extras instead
    if (data != null && data.isNotEmpty()) {
      return JSONObject(data).toString()
    }

    if (extras != null && !extras.isEmpty) {
      val json = JSONObject()
      for (key in extras.keySet()) {
        json.put(key, extras.get(key))
      }
      return json.toString()
    }

    return null
  }

  private fun enqueuePushEvent(
    context: Context,
    eventType: String,
    payload: String?,
    title: String?,
    content: String?
  ) {
    // Blank fields are left out rather than stored as empty strings, so readers see the type plus
    // only what is present.
    val event = JSONObject()
    event.put("type", eventType)
    if (!payload.isNullOrBlank()) {
      event.put("payload", payload)
    }
    if (!title.isNullOrBlank()) {
      event.put("title", title)
    }
    if (!content.isNullOrBlank()) {
      event.put("content", content)
    }
    FcmEventStore.enqueueEvent(context, event)
  }

  private fun ensureNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    // Returns quietly without the service; an existing channel is left untouched, so changing the
    // name or importance has no effect where it was already created.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(FcmConstants.CHANNEL_ID) != null) {
      return
    }
    manager.createNotificationChannel(
      NotificationChannel(
        FcmConstants.CHANNEL_ID,
        FcmConstants.CHANNEL_NAME,
        NotificationManager.IMPORTANCE_HIGH
      )
    )
  }
}
