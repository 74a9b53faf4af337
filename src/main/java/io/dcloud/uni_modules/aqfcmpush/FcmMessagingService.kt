/*
 * Receives Firebase callbacks: a new non-blank token is cached and queued as a token event without
 * comparing it to the cache, and each message is passed to FcmBridge.handleIncomingMessage, with
 * exceptions logged rather than thrown.
 */
package io.dcloud.uni_modules.aqfcmpush

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class FcmMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    if (token.isBlank()) {
      return
    }
    // Caching here means a later prefetchToken returning this same token queues no second event.
    FcmEventStore.cacheToken(this, token)
    val event = JSONObject()
    event.put("type", FcmConstants.EVENT_TYPE_TOKEN)
    event.put("token", token)
    FcmEventStore.enqueueEvent(this, event)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    try {
      FcmBridge.handleIncomingMessage(
        context = this,
        title = message.notification?.title,
        body = message.notification?.body,
        data = message.data
      )
    } catch (error: Exception) {
      Log.e("AqFcmPush", "handleIncomingMessage error", error)
    }
  }
}
