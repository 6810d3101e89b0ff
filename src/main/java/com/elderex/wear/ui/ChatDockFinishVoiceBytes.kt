/*
 * Stops the given recorder and hands back its recorded audio bytes, or null when the recorder
 * returns none.
 */
package com.elderex.wear.ui

import com.elderex.wear.data.VoiceRecorder

/** 停止录音并读出录音字节。 */
internal class ChatDockFinishVoiceBytes(
    private val recorder: VoiceRecorder,
) {
    operator fun invoke(): ByteArray? = recorder.stopAndReadBytes()
}
