package io.dcloud.uni_modules.aqfcmpush

import android.app.Activity
import android.os.Bundle

/**
 * Started by a tap on a notification whose click action is FcmConstants.CLICK_ACTION. It queues
 * the click event, opens the app's launch activity when there is one, and finishes.
 */
class FcmClickActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    FcmBridge.handleNotificationClick(this, intent?.extras)
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch != null) {
      startActivity(launch)
    }
    finish()
  }
}
