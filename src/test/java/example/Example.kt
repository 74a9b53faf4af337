/*
 * Drives the push, voice recorder and video preview modules in one Robolectric run through the
 * same ByJs entry points that script code calls, printing each result. The push part queues a
 * pushed message, a new token and a notification tap, then drains the queue. The recorder part
 * registers a level listener, raises the microphone loudness and advances the main looper between
 * start and stop.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uni_modules.aqfcmpush.FcmConstants
import io.dcloud.uni_modules.aqfcmpush.FcmMessagingService
import io.dcloud.uts.UTSCallback
import java.time.Duration
import microphone.ShadowMediaRecorder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.aqFcmPush.consumePendingEventsRawByJs
import uts.sdk.modules.aqFcmPush.deleteTokenByJs
import uts.sdk.modules.aqFcmPush.ensureInitializedByJs
import uts.sdk.modules.aqFcmPush.getCachedTokenByJs
import uts.sdk.modules.aqFcmPush.prefetchTokenByJs
import uts.sdk.modules.imNativeVoiceRecorder.consumeLastResultRawByJs
import uts.sdk.modules.imNativeVoiceRecorder.getLastErrorByJs
import uts.sdk.modules.imNativeVoiceRecorder.onRecordingLevelByJs
import uts.sdk.modules.imNativeVoiceRecorder.startRecordingByJs
import uts.sdk.modules.imNativeVoiceRecorder.stopRecordingByJs
import uts.sdk.modules.imVideoPreview.openVideoPreviewByJs

/** Plays uni-app's part: calls each module as JS would, plays the push service and the microphone. */
@RunWith(RobolectricTestRunner::class)
class Example {

  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    println("aqFcmPush.ensureInitialized: " + ensureInitializedByJs())
    println("aqFcmPush.prefetchToken: " + prefetchTokenByJs())
    println("aqFcmPush.getCachedToken: " + getCachedTokenByJs())
    println("aqFcmPush.consumePendingEventsRaw: " + consumePendingEventsRawByJs())

    // The payload, title and content keys sit in the push data itself, and the push tests show
    // that such keys are used as they stand rather than derived.
    val extras = mapOf("payload" to "{\"orderId\":42}", "title" to "Order shipped", "content" to "On its way")
    val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(extras, RemoteMessage.Notification("Order shipped", "On its way")))
    service.onNewToken("token-from-push-service")
    // The tap resolves whatever activity the manifest registers for the click action, so the run
    // goes through the same intent filter as a real notification tap.
    val tap = Intent(FcmConstants.CLICK_ACTION).setPackage(context.packageName)
    extras.forEach { (key, value) -> tap.putExtra(key, value) }
    val target = context.packageManager.resolveActivity(tap, 0)!!.activityInfo
    // Class.forName gives an untyped class, so the cast to an activity class is unchecked.
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(target.name) as Class<Activity>
    Robolectric.buildActivity(activityClass, tap.setClassName(target.packageName, target.name)).create()
    // Drains the queue, so the events arrive in the order they were queued.
    println("aqFcmPush.consumePendingEventsRaw: " + consumePendingEventsRawByJs())
    println("aqFcmPush.deleteToken: " + deleteTokenByJs())
    println("aqFcmPush.getCachedToken: " + getCachedTokenByJs())

    onRecordingLevelByJs(object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        println("imNativeVoiceRecorder level: " + args[0])
      }
    })
    // The recorder test expects this loudness to be reported as a level of about 0.63.
    ShadowMediaRecorder.loudness = 3277
    println("imNativeVoiceRecorder.startRecording: " + startRecordingByJs())
    // Advancing the main looper fires the recorder's level ticks, and the listener above prints
    // each one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    println("imNativeVoiceRecorder.stopRecording: " + stopRecordingByJs())
    println("imNativeVoiceRecorder.consumeLastResultRaw: " + consumeLastResultRawByJs())
    // A second stop finds nothing recording, so it fails, and the next line reads its error.
    println("imNativeVoiceRecorder.stopRecording: " + stopRecordingByJs())
    println("imNativeVoiceRecorder.getLastError: " + getLastErrorByJs())

    println("imVideoPreview.isSupported: " + uts.sdk.modules.imVideoPreview.isSupportedByJs())
    println("imVideoPreview.openVideoPreview: " + openVideoPreviewByJs("https://example.com/a.mp4"))
  }
}
