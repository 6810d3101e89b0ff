package com.elderex.wear.ui

import android.content.Context
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.MutableState
import com.elderex.wear.data.SessionInfo
import com.elderex.wear.data.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun readDockFlag(owner: MutableState<Boolean>): Boolean {
    return owner.value
}

private fun writeDockFlag(owner: MutableState<Boolean>, value: Boolean) {
    owner.value = value
}

internal fun readDockFlagAlt(owner: MutableState<Boolean>): Boolean {
    return owner.value
}

internal fun writeDockFlagAlt(owner: MutableState<Boolean>, value: Boolean) {
    owner.value = value
}

internal fun readDockRecorder(owner: MutableState<VoiceRecorder?>): VoiceRecorder? {
    return owner.value
}

private fun writeDockRecorder(owner: MutableState<VoiceRecorder?>, value: VoiceRecorder?) {
    owner.value = value
}

private fun startVoice(
    context: Context,
    onStatus: (String) -> Unit,
    recorderState: MutableState<VoiceRecorder?>,
    recordingState: MutableState<Boolean>,
) {
    val recorder = VoiceRecorder(context)
    // The recorder is stored only when start succeeds, so a failed start leaves both states
    // untouched.
    if (recorder.start()) {
        recorderState.value = recorder
        recordingState.value = true
        onStatus("录音中，再点一下结束")
    } else {
        onStatus("录音启动失败")
    }
}

// Stops the active recording, reads its audio off the main thread and hands it to the transcriber.
private fun finishVoice(
    scope: CoroutineScope,
    recorderState: MutableState<VoiceRecorder?>,
    recordingState: MutableState<Boolean>,
    transcribingState: MutableState<Boolean>,
    onStatus: (String) -> Unit,
    transcribe: (ByteArray, (String, String) -> Unit) -> Unit,
    inputState: TextFieldState,
) {
    // Clearing the recorder before launching means a second tap returns here instead of stopping
    // the same recorder twice.
    val recorder = recorderState.value ?: return
    recorderState.value = null
    recordingState.value = false
    // Flags flip before the IO work so the UI leaves the recording state at once.
    transcribingState.value = true
    scope.launch {
        val bytes = withContext(Dispatchers.IO) { recorder.stopToWav() }
        // Null or empty audio never reaches the transcriber, so the transcribing flag must be
        // reset here.
        if (bytes == null || bytes.isEmpty()) {
            transcribingState.value = false
            onStatus("没录到声音")
            return@launch
        }
        transcribe(bytes) { text, error ->
            scope.launch {
                // Blank text counts as failure: the error is shown and the input is left
                // unchanged.
                if (text.isBlank()) {
                    onStatus(error)
                } else {
                    inputState.setTextAndPlaceCursorAtEnd(text)
                }
                transcribingState.value = false
            }
        }
    }
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSessionState(state: MutableState<SessionInfo>, value: SessionInfo) {
    state.value = value
}

private fun setFlowString(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringStateAlt(state: MutableState<String>, value: String) {
    state.value = value
}
