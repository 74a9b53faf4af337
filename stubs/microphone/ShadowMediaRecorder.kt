// Stand-in for the microphone, a device that these machines lack: a Robolectric shadow of
// MediaRecorder that creates the output file when recording starts, as the real recorder does,
// and reports the loudness that the run sets as its maximum amplitude.
package microphone

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class ShadowMediaRecorder : org.robolectric.shadows.ShadowMediaRecorder() {

  @Implementation
  override fun start() {
    super.start()
    File(outputPath).createNewFile()
  }

  @Implementation
  protected fun getMaxAmplitude(): Int = loudness

  companion object {
    /** What the microphone hears, 0..32767. */
    @JvmStatic
    var loudness = 0
  }
}
