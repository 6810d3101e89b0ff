/*
 * Handles taps on the voice key and switches between starting and finishing a recording.
 * transcribingState and recordingState are read on every tap to choose the branch. The same states
 * are passed to startVoice and finishVoice, together with recorderState, which carries the active
 * recorder from start to finish. finishVoice also receives transcribe and input so the result can
 * reach the text field.
 */
package com.elderex.wear.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import com.elderex.wear.data.VoiceRecorder
import kotlinx.coroutines.CoroutineScope

/** 语音键点按：转写中不响应；录音中则结束并转写；否则有麦克风权限就开始录音，没有就申请。 */
internal class ChatDockVoiceTap(
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val transcribingState: MutableState<Boolean>,
    private val recordingState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val recorderState: MutableState<VoiceRecorder?>,
    private val onVoiceHint: (String?) -> Unit,
    private val transcribe: (ByteArray, (String?, String?) -> Unit) -> Unit,
    private val input: TextFieldState,
) : PointerInputEventHandler {
    /**
     * Only completed taps are handled, and the tap position is ignored.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { _: Offset -> tap() })

    private fun tap() {
        // While a transcription is running, every tap is dropped, so a new recording cannot begin
        // before the previous text arrives.
        if (transcribingState.value) return
        if (recordingState.value) {
            // A second tap during recording ends it and hands the audio to transcription.
            finishVoice(coroutineScope, recorderState, recordingState, transcribingState, onVoiceHint, transcribe, input)
        } else {
            // The RECORD_AUDIO permission is checked on each tap. Without it, the launcher asks
            // the user instead, and this tap starts no recording itself.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startVoice(context, onVoiceHint, recorderState, recordingState)
            } else {
                micPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
