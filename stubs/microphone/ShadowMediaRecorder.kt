// Stand-in for the microphone, a device that these machines lack: a Robolectric shadow of
// MediaRecorder that creates the output file when recording starts, as the real recorder does,
// reports the loudness that the run sets as its maximum amplitude, and fails to start while busy.
package microphone

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class ShadowMediaRecorder : org.robolectric.shadows.ShadowMediaRecorder() {

  @Implementation
  override fun start() {
    File(outputPath).createNewFile()
    check(!busy) { "microphone busy" }
    super.start()
  }

  @Implementation
  protected fun getMaxAmplitude(): Int = loudness

  companion object {
    /** What the microphone hears, 0..32767. */
    @JvmStatic
    var loudness = 0

    /** Whether another app holds the microphone. */
    @JvmStatic
    var busy = false
  }
}
