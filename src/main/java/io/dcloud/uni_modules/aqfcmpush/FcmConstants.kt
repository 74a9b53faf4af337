/*
 * Shared names: the preferences file and its two entries used by FcmEventStore, the notification
 * channel, the payload, title and content keys, and the event type values.
 */
package io.dcloud.uni_modules.aqfcmpush

object FcmConstants {

  const val PREFS_NAME = "aqauto_fcm_push"
  const val KEY_PENDING_EVENTS = "pending_events"
  const val KEY_CACHED_TOKEN = "cached_token"

  const val CHANNEL_ID = "aqauto_fcm_default"
  const val CHANNEL_NAME = "Message notifications"

  const val DATA_KEY_PAYLOAD = "payload"
  const val DATA_KEY_TITLE = "title"
  const val DATA_KEY_CONTENT = "content"

  const val EVENT_TYPE_MESSAGE = "message"
  const val EVENT_TYPE_CLICK = "click"
  const val EVENT_TYPE_TOKEN = "token"

  const val CLICK_ACTION = "AQAUTO_FCM_NOTIFICATION_CLICK"
}
