/*
 * Cleanup result for a Compose DisposableEffect that cancels the recorder held in the shared state
 * when the effect is disposed.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.elderex.wear.data.VoiceRecorder

/** 离开组合时取消仍在进行的录音。 */
class ChatDockRecorderDisposable(
    private val recorderState: MutableState<VoiceRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null state means no recorder is held, so nothing happens.
        recorderState.value?.cancel()
    }
}
