// Stand-in for Firebase Cloud Messaging, which needs Google's push service and Play services:
// it issues a random token, kept in its own preferences until deleteToken().
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val prefs: SharedPreferences) {

  val token: Task<String>
    get() = Task.complete {
      prefs.getString(KEY_TOKEN, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
    }

  fun deleteToken(): Task<Void?> = Task.complete {
    prefs.edit().remove(KEY_TOKEN).apply()
    null
  }

  companion object {
    private const val KEY_TOKEN = "token"

    @JvmStatic
    fun getInstance(): FirebaseMessaging = FirebaseMessaging(
      FirebaseApp.getInstance().context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
    )
  }
}

/** The service that the push service calls for new tokens and pushes. */
open class FirebaseMessagingService : Service() {

  open fun onNewToken(token: String) {}

  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(intent: Intent?): IBinder? = null
}

/** A push, built by whoever plays the push service. */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {

  class Notification(val title: String?, val body: String?)
}
