/*
 * Applies a finished transcription to the chat input: it clears the transcribing flag, then either
 * appends the text at the end of the field or reports a hint through onVoiceHint.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.placeCursorAtEnd
import androidx.compose.runtime.MutableState

/** 转写结束：有文字就追加到输入框末尾并清掉提示，否则显示错误提示。 */
internal class ChatDockFinishVoiceResult(
    private val text: String?,
    private val onVoiceHint: (String?) -> Unit,
    private val err: String?,
    private val input: TextFieldState,
    private val transcribingState: MutableState<Boolean>,
) {
    operator fun invoke() {
        // This is cleared first, whatever the outcome, so the voice key stops ignoring taps.
        transcribingState.value = false
        if (!text.isNullOrBlank()) {
            input.edit {
                append(text)
                placeCursorAtEnd()
            }
            onVoiceHint(null)
        } else {
            // Blank text counts as a failure; a null err falls back to a fixed message.
            onVoiceHint(err ?: "\u6ca1\u542c\u6e05\uff0c\u518d\u8bf4\u4e00\u6b21")
        }
    }
}
