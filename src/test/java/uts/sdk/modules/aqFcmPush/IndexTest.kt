/*
 * Tests the push module through its ByJs entry points and the messaging service, reading results
 * from the raw JSON event queue. Token fetches, pushes and notification taps each add typed
 * events, and a consume call returns them in order and removes them.
 */
package uts.sdk.modules.aqFcmPush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uni_modules.aqfcmpush.FcmConstants
import io.dcloud.uni_modules.aqfcmpush.FcmMessagingService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IndexTest {

  private val context: Context = RuntimeEnvironment.getApplication()

  /**
   * Each call drains the queue, so a test sees only the events queued since its previous call.
   */
  private fun events(): List<JSONObject> {
    val queue = JSONArray(consumePendingEventsRawByJs())
    return (0 until queue.length()).map { queue.getJSONObject(it) }
  }

  /**
   * Lazy, so only the tests that play the push service build it and run its onCreate.
   */
  private val service by lazy { Robolectric.buildService(FcmMessagingService::class.java).create().get() }

  @Test
  fun ensureInitializedCreatesTheChannel() {
    assertTrue(ensureInitializedByJs())
    val manager = context.getSystemService(NotificationManager::class.java)!!
    assertNotNull(manager.getNotificationChannel("aqauto_fcm_default"))
  }

  @Test
  fun prefetchQueuesTheTokenOnlyWhenItChanges() {
    // No token is cached before the first fetch in a fresh application.
    assertNull(getCachedTokenByJs())
    assertTrue(prefetchTokenByJs())
    val first = events().single()
    assertEquals("token", first.getString("type"))
    assertEquals(getCachedTokenByJs(), first.getString("token"))

    // The same token comes back from preferences, so nothing new is queued.
    prefetchTokenByJs()
    assertTrue(events().isEmpty())

    // Deleting clears the stored token, so the next fetch gets a new random one and queues it.
    assertTrue(deleteTokenByJs())
    assertNull(getCachedTokenByJs())
    prefetchTokenByJs()
    val renewed = events().single().getString("token")
    assertNotEquals(first.getString("token"), renewed)
    assertEquals(renewed, getCachedTokenByJs())
  }

  @Test
  fun consumeDrainsTheQueueInOrder() {
    service.onMessageReceived(RemoteMessage(mapOf("a" to "1")))
    service.onNewToken("t1")
    assertEquals(listOf("message", "token"), events().map { it.getString("type") })
    assertEquals("[]", consumePendingEventsRawByJs())
  }

  @Test
  fun pushesBecomeMessageEvents() {
    // With no payload key, the data map itself is queued as JSON, here {"a":"1"}, and the null
    // body leaves content out.
    service.onMessageReceived(RemoteMessage(mapOf("a" to "1"), RemoteMessage.Notification("Hi", null)))
    val message = events().single()
    assertEquals("message", message.getString("type"))
    assertEquals("{\"a\":\"1\"}", message.getString("payload"))
    assertEquals("Hi", message.getString("title"))
    assertFalse(message.has("content"))

    service.onMessageReceived(RemoteMessage(mapOf("payload" to "raw", "title" to "T", "content" to "C")))
    val explicit = events().single()
    assertEquals("raw", explicit.getString("payload"))
    assertEquals("T", explicit.getString("title"))
    assertEquals("C", explicit.getString("content"))

    // No data and a title of only a space leave nothing to deliver, so no event is queued.
    service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(" ", null)))
    assertTrue(events().isEmpty())
  }

  @Test
  fun newTokenIsCachedAndQueuedEachTime() {
    // Unlike a fetch, each new token from the service is queued, even when it repeats.
    service.onNewToken("t1")
    service.onNewToken("t1")
    assertEquals(listOf("t1", "t1"), events().map { it.getString("token") })
    assertEquals("t1", getCachedTokenByJs())
  }

  @Test
  fun tapOnNotificationQueuesAClick() {
    // The title and body sit under the keys that the push service puts in notification extras, and
    // the test expects them back as the click's title and content.
    val intent = Intent(FcmConstants.CLICK_ACTION).setPackage(context.packageName)
      .putExtra("payload", "p")
      .putExtra("gcm.notification.title", "T")
      .putExtra("gcm.notification.body", "B")
    // Resolving by action checks the manifest's intent filter instead of naming the activity
    // class.
    val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(target.name) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, intent.setClassName(target.packageName, target.name)).create().get()

    // The activity finishes inside onCreate, after it queues the click and starts the launch
    // activity if the package has one.
    assertTrue(activity.isFinishing)
    val click = events().single()
    assertEquals("click", click.getString("type"))
    assertEquals("p", click.getString("payload"))
    assertEquals("T", click.getString("title"))
    assertEquals("B", click.getString("content"))
  }
}
