/*
 * Records mono AAC audio from the microphone into an .m4a file in the app cache, one session at a
 * time, with all state held in this singleton's fields. startRecording tears down any earlier
 * session, then configures and starts a MediaRecorder and a 120 ms timer that feeds a normalized
 * level to the optional listener. stopRecording finalizes the file and stores a JSON result that
 * consumeLastResultRaw hands out once. Failures leave a code or exception message for
 * getLastError. cancelRecording and the failure paths share cleanupRecorder, which releases the
 * recorder and deletes the file.
 */
package io.dcloud.uni_modules.imnativevoicerecorder

import android.media.MediaRecorder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.clearInterval
import io.dcloud.uts.setInterval
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONObject

object NativeVoiceRecorder {
	private var recorder: MediaRecorder? = null
	private var currentFile: File? = null
	/**
	 * Copied into the result JSON; it is set only after start succeeds.
	 */
	private var currentSampleRate: Int = 16000
	/**
	 * Wall-clock start time used for the duration, reset to 0 whenever a session ends.
	 */
	private var startedAtMs: Long = 0L
	private var lastError: String = ""
	private var lastResultRaw: String = ""
	/**
	 * Handle returned by setInterval, null while no level timer runs.
	 */
	private var levelTimerId: Number? = null
	private var levelListener: ((Number) -> Unit)? = null

	fun setLevelListener(listener: (Number) -> Unit) {
		levelListener = listener
	}

	fun clearLevelListener() {
		levelListener = null
	}

	fun startRecording(sampleRate: Number, bitRate: Number): Boolean {
		// Discards any running session, its file and any unconsumed result, so a second start
		// never leaves two recorders open.
		cleanupRecorder(true, true)
		lastError = ""

		val context = UTSAndroid.getAppContext()
		if (context == null) {
			lastError = "app_context_unavailable"
			return false
		}

		// Falls back to the internal cache directory when external storage is unavailable.
		val outDir = File(context.externalCacheDir ?: context.cacheDir, "im_voice")
		if (!outDir.exists() && !outDir.mkdirs()) {
			lastError = "create_output_dir_failed"
			return false
		}

		val requestedSampleRate = sampleRate.toDouble()
		val requestedBitRate = bitRate.toDouble()
		// Non-finite or non-positive values fall back to defaults, so 44100.4 becomes 44100, while
		// NaN or 0 becomes 16000.
		val safeSampleRate = if (requestedSampleRate.isFinite() && requestedSampleRate > 0)
			requestedSampleRate.roundToInt() else 16000
		val safeBitRate = if (requestedBitRate.isFinite() && requestedBitRate > 0)
			requestedBitRate.roundToInt() else 48000
		val file = File(outDir, "voice_" + System.currentTimeMillis() + ".m4a")

		try {
			val mediaRecorder = MediaRecorder()
			// Held at once, so the cleanup below releases a recorder whose prepare or start threw
			// and deletes its partial file.
			recorder = mediaRecorder
			currentFile = file
			// MediaRecorder needs the source, then the format, then the encoder and its settings
			// before prepare and start, so this order must be kept.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
			mediaRecorder.setAudioChannels(1)
			mediaRecorder.setAudioSamplingRate(safeSampleRate)
			mediaRecorder.setAudioEncodingBitRate(safeBitRate)
			mediaRecorder.setOutputFile(file.absolutePath)
			mediaRecorder.prepare()
			mediaRecorder.start()

			// Committed only once start succeeds, so a failed start leaves no start time.
			currentSampleRate = safeSampleRate
			startedAtMs = System.currentTimeMillis()
			startLevelTimer()
			return true
		} catch (e: Throwable) {
			lastError = e.message ?: e.toString()
			cleanupRecorder(true, true)
			return false
		}
	}

	fun stopRecording(): Boolean {
		val mediaRecorder = recorder
		if (mediaRecorder == null) {
			lastError = "not_recording"
			return false
		}

		try {
			stopLevelTimer()
			// If stop throws, for example right after start, the catch releases the recorder and
			// deletes the file.
			mediaRecorder.stop()
			mediaRecorder.reset()
			mediaRecorder.release()
			recorder = null

			val file = currentFile
			currentFile = null
			if (file == null || !file.exists()) {
				lastError = "output_file_missing"
				startedAtMs = 0L
				return false
			}

			// Rounds up to whole seconds with a minimum of 1, so 1500 ms gives 2 and 0 ms gives 1.
			val durationMs = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L)
			val durationSec = Math.ceil(durationMs / 1000.0).toInt().coerceAtLeast(1)
			val json = JSONObject()
			json.put("filePath", file.absolutePath)
			json.put("durationMs", durationMs)
			json.put("durationSec", durationSec)
			json.put("format", "m4a")
			json.put("sampleRate", currentSampleRate)
			lastResultRaw = json.toString()
			startedAtMs = 0L
			return true
		} catch (e: Throwable) {
			lastError = e.message ?: e.toString()
			cleanupRecorder(true, true)
			return false
		}
	}

	fun cancelRecording(): Boolean {
		cleanupRecorder(true, true)
		return true
	}

	/**
	 * Hands the result out once; a second call gets an empty string until the next successful
	 * stop.
	 */
	fun consumeLastResultRaw(): String {
		val value = lastResultRaw
		lastResultRaw = ""
		return value
	}

	/**
	 * Only startRecording clears this, so a stale error survives a successful stop or a cancel.
	 */
	fun getLastError(): String {
		return lastError
	}

	// Polls the recorder amplitude every 120 ms and reports it to the level listener.
	private fun startLevelTimer() {
		stopLevelTimer()
		levelTimerId = setInterval({
			// A tick that fires after teardown finds no recorder and reports nothing.
			val mediaRecorder = recorder ?: return@setInterval
			// A failed read is reported as silence.
			val amplitude = try {
				mediaRecorder.maxAmplitude
			} catch (_: Throwable) {
				0
			}
			val level = normalizeAmplitude(amplitude)
			val listener = levelListener
			if (listener != null) {
				listener(level)
			}
		}, 120)
	}

	private fun stopLevelTimer() {
		val timerId = levelTimerId
		if (timerId != null) {
			clearInterval(timerId)
		}
		levelTimerId = null
	}

	// Maps a raw amplitude to a 0..1 level, boosting quiet input.
	private fun normalizeAmplitude(amplitude: Int): Double {
		if (amplitude <= 0) return 0.0
		// For example, amplitude 3277 gives a base of 0.1 and a level of sqrt(0.1)*1.9+0.028 ≈
		// 0.63; a base near 0.24 (about 7900) already reaches 1.
		val base = (amplitude.toDouble() / 32767.0).coerceIn(0.0, 1.0)
		val boosted = sqrt(base) * 1.9 + base * 0.28
		return boosted.coerceIn(0.0, 1.0)
	}

	/**
	 * Each teardown call is guarded on its own, so a throwing stop still lets release and file
	 * deletion run; every caller here passes true for both flags.
	 */
	private fun cleanupRecorder(deleteFile: Boolean, clearResult: Boolean) {
		stopLevelTimer()

		val mediaRecorder = recorder
		// Cleared before release so that timer ticks or a later stop never reach a recorder that
		// is being torn down.
		recorder = null
		if (mediaRecorder != null) {
			try { mediaRecorder.stop() } catch (_: Throwable) {}
			try { mediaRecorder.reset() } catch (_: Throwable) {}
			try { mediaRecorder.release() } catch (_: Throwable) {}
		}

		val file = currentFile
		currentFile = null
		if (deleteFile && file != null && file.exists()) {
			try { file.delete() } catch (_: Throwable) {}
		}

		startedAtMs = 0L
		if (clearResult) {
			lastResultRaw = ""
		}
	}
}
