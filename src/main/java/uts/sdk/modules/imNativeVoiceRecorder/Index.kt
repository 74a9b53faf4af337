/*
 * Thin wrappers forward to the NativeVoiceRecorder singleton, so every caller shares one recording
 * session and one level listener. After stopRecording returns true, consumeLastResultRaw yields
 * the JSON result; after any false return, getLastError gives the reason. The JS-named variants
 * repeat the same calls with the same defaults of 16000 Hz and 48000 bps.
 */
package uts.sdk.modules.imNativeVoiceRecorder

import io.dcloud.uni_modules.imnativevoicerecorder.NativeVoiceRecorder
import io.dcloud.uts.JsName
import io.dcloud.uts.UTSCallback

fun onRecordingLevel(callback: (level: Number) -> Unit) {
    // Only one listener is held, and a new registration replaces the previous one.
    NativeVoiceRecorder.setLevelListener(callback)
}

fun offRecordingLevel() {
    NativeVoiceRecorder.clearLevelListener()
}

fun startRecording(sampleRate: Number = 16000, bitRate: Number = 48000): Boolean {
    return NativeVoiceRecorder.startRecording(sampleRate, bitRate)
}

fun stopRecording(): Boolean {
    return NativeVoiceRecorder.stopRecording()
}

fun cancelRecording(): Boolean {
    return NativeVoiceRecorder.cancelRecording()
}

fun consumeLastResultRaw(): String {
    return NativeVoiceRecorder.consumeLastResultRaw()
}

fun getLastError(): String {
    return NativeVoiceRecorder.getLastError()
}

fun isSupported(): Boolean {
    // Reports true unconditionally, with no permission or hardware check.
    return true
}

@JsName("onRecordingLevel")
fun onRecordingLevelByJs(callback: UTSCallback) {
    // Reuse the callback's JS function wrapper, creating it once if absent.
    if (callback.fnJS == null) {
        // Forwards each normalized level, from 0 to 1, to the JS callback.
        val listener: (level: Number) -> Unit = { level ->
            callback.invoke(level)
        }
        callback.fnJS = listener
    }
    onRecordingLevel(callback.fnJS as (level: Number) -> Unit)
}

@JsName("offRecordingLevel")
fun offRecordingLevelByJs() {
    offRecordingLevel()
}

@JsName("startRecording")
fun startRecordingByJs(sampleRate: Number = 16000, bitRate: Number = 48000): Boolean {
    return startRecording(sampleRate, bitRate)
}

@JsName("stopRecording")
fun stopRecordingByJs(): Boolean {
    return stopRecording()
}

@JsName("cancelRecording")
fun cancelRecordingByJs(): Boolean {
    return cancelRecording()
}

@JsName("consumeLastResultRaw")
fun consumeLastResultRawByJs(): String {
    return consumeLastResultRaw()
}

@JsName("getLastError")
fun getLastErrorByJs(): String {
    return getLastError()
}

@JsName("isSupported")
fun isSupportedByJs(): Boolean {
    return isSupported()
}
