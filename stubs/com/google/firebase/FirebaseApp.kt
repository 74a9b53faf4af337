// Stand-in for Firebase's FirebaseApp: Google's push service and Play services don't run here.
// One default app per running Application, as one per process on a device.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {

  companion object {
    private var defaultApp: FirebaseApp? = null

    @JvmStatic
    fun getApps(context: Context): List<FirebaseApp> =
      listOfNotNull(defaultApp?.takeIf { it.context === context.applicationContext })

    @JvmStatic
    fun initializeApp(context: Context): FirebaseApp {
      check(getApps(context).isEmpty()) { "FirebaseApp [DEFAULT] already exists" }
      return FirebaseApp(context.applicationContext).also { defaultApp = it }
    }

    internal fun getInstance(): FirebaseApp =
      defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized")
  }
}
