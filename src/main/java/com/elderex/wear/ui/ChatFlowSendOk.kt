package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elderex.wear.data.ChatMessage

/** 发送成功后带上捕获的状态转发到 chatFlowOnSendOk。 */
internal class ChatFlowSendOk(
    private val id: Long, private val gen: Int, private val reply: String?, private val sid: String?,
    private val fifo: DeviceOutbox, private val onServerSessionId: (String?) -> Unit, private val isActive: () -> Boolean,
    private val messages: SnapshotStateList<ChatMessage>, private val localIdSeqState: MutableState<Long>,
    private val localAppendSeqState: MutableState<Int>, private val statusState: MutableState<String?>,
) {
    /**
     * The argument order differs from the constructor: id, gen, reply and sid go last.
     */
    operator fun invoke() = onSendOk(fifo, onServerSessionId, isActive, messages, localIdSeqState, localAppendSeqState, statusState, id, gen, reply, sid)
}
