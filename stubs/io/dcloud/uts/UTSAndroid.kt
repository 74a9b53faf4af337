// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that the modules call. The host program supplies the real ones.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
  fun getAppContext(): Context? = ActivityThread.currentApplication()
}

private val intervals = HashMap<Int, Pair<Handler, Runnable>>()
private var lastIntervalId = 0

/** Runs callback every timeout ms on the main looper until clearInterval is given the returned id. */
fun setInterval(callback: () -> Unit, timeout: Number): Number {
  val handler = Handler(Looper.getMainLooper())
  val delay = timeout.toLong()
  val tick = object : Runnable {
    override fun run() {
      handler.postDelayed(this, delay)
      callback()
    }
  }
  lastIntervalId += 1
  intervals[lastIntervalId] = Pair(handler, tick)
  handler.postDelayed(tick, delay)
  return lastIntervalId
}

fun clearInterval(id: Number) {
  val (handler, tick) = intervals.remove(id.toInt()) ?: return
  handler.removeCallbacks(tick)
}

/** A JS function handed to native code; the host implements invoke. */
abstract class UTSCallback {
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?)
}

/** The name under which JS calls the annotated function. */
@Target(AnnotationTarget.FUNCTION)
annotation class JsName(val name: String)
