/*
 * Tests the voice recorder module through its ByJs entry points, using the microphone package's
 * MediaRecorder shadow to set loudness and a busy microphone. Results come back as JSON that can
 * be consumed only once, and errors come back as short strings. Levels arrive through a listener
 * that ticks on the main looper.
 */
package uts.sdk.modules.imNativeVoiceRecorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Looper
import io.dcloud.uni_modules.imnativevoicerecorder.NativeVoiceRecorder
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import microphone.ShadowMediaRecorder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class IndexTest {

  private val context: Context = RuntimeEnvironment.getApplication()

  /**
   * Loudness and busy are shared statics, so they are reset along with any recording or listener,
   * which keeps one test from leaking into the next.
   */
  @After
  fun tearDown() {
    cancelRecordingByJs()
    offRecordingLevelByJs()
    ShadowMediaRecorder.loudness = 0
    ShadowMediaRecorder.busy = false
  }

  /**
   * Reads the bit rate set on the recorder held in the module's static recorder field, through
   * Robolectric's shadow.
   */
  private fun recordingBitRate(): Int {
    val field = NativeVoiceRecorder::class.java.getDeclaredField("recorder").apply { isAccessible = true }
    val shadow = Shadow.extract<org.robolectric.shadows.ShadowMediaRecorder>(field.get(null) as MediaRecorder)
    return shadow.audioEncodingBitRate
  }

  /**
   * listFiles gives null when the folder is absent, and orEmpty turns that into no files.
   */
  private fun recordedFiles() = File(context.externalCacheDir ?: context.cacheDir, "im_voice").listFiles().orEmpty()

  @Test
  fun recordingGivesAnM4aResultOnce() {
    assertTrue(startRecordingByJs(22050, 32000))
    assertTrue(stopRecordingByJs())
    val result = JSONObject(consumeLastResultRawByJs())
    val file = File(result.getString("filePath"))
    assertTrue(file.exists())
    assertEquals(recordedFiles().single(), file)
    assertTrue(file.name.startsWith("voice_") && file.name.endsWith(".m4a"))
    // No looper time passes, yet the result must report at least one second.
    assertTrue(result.getInt("durationSec") >= 1)
    assertEquals("m4a", result.getString("format"))
    assertEquals(22050, result.getInt("sampleRate"))
    assertEquals("", consumeLastResultRawByJs())
  }

  @Test
  fun invalidRatesFallBackAndFractionsRound() {
    // A NaN sample rate and a negative bit rate fall back to 16000 and 48000.
    assertTrue(startRecordingByJs(Double.NaN, -1))
    assertEquals(48000, recordingBitRate())
    stopRecordingByJs()
    assertEquals(16000, JSONObject(consumeLastResultRawByJs()).getInt("sampleRate"))

    // 44100.4 comes back as 44100, and an infinite bit rate also falls back to 48000.
    startRecordingByJs(44100.4, Double.POSITIVE_INFINITY)
    assertEquals(48000, recordingBitRate())
    stopRecordingByJs()
    assertEquals(44100, JSONObject(consumeLastResultRawByJs()).getInt("sampleRate"))
  }

  @Test
  fun stopWhileIdleFails() {
    assertFalse(stopRecordingByJs())
    assertEquals("not_recording", getLastErrorByJs())
  }

  @Test
  fun failedStartLeavesNoFile() {
    // The shadow creates the output file before it fails, so an empty folder afterwards means the
    // module removed the file.
    ShadowMediaRecorder.busy = true
    assertFalse(startRecordingByJs())
    assertEquals("microphone busy", getLastErrorByJs())
    assertEquals(0, recordedFiles().size)
    assertFalse(stopRecordingByJs())
  }

  @Test
  fun cancelDeletesTheRecording() {
    startRecordingByJs()
    val file = recordedFiles().single()
    assertTrue(cancelRecordingByJs())
    assertFalse(file.exists())
    assertEquals("", consumeLastResultRawByJs())
    assertFalse(stopRecordingByJs())
  }

  /**
   * Three levels in 360 ms, then one more per 120 ms step, fix how often the listener fires.
   * Loudness 3277 reads about 0.63, 0 reads 0, and 32767 reads 1.
   */
  @Test
  fun listenerHearsTheLevelEachTick() {
    val levels = ArrayList<Double>()
    onRecordingLevelByJs(object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        levels.add((args[0] as Number).toDouble())
      }
    })
    ShadowMediaRecorder.loudness = 3277
    startRecordingByJs()
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(360))
    assertEquals(3, levels.size)
    levels.forEach { assertEquals(0.63, it, 0.01) }

    ShadowMediaRecorder.loudness = 0
    looper.idleFor(Duration.ofMillis(120))
    assertEquals(0.0, levels.last(), 0.0)
    ShadowMediaRecorder.loudness = 32767
    looper.idleFor(Duration.ofMillis(120))
    assertEquals(1.0, levels.last(), 0.0)

    // After the listener is removed, no further levels arrive, so the count stays at five.
    offRecordingLevelByJs()
    looper.idleFor(Duration.ofMillis(360))
    assertEquals(5, levels.size)
  }

  @Test
  fun isSupported() {
    assertTrue(isSupportedByJs())
  }
}
