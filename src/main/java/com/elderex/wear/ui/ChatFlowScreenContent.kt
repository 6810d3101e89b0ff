package com.elderex.wear.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import androidx.wear.compose.material3.ColorScheme
import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.HermesApi

/** ChatFlow 页面内容：带上捕获的状态，转发到 chatFlowScreenContent。 */
internal class ChatFlowScreenContent(
    private val baseUrl: String,
    private val token: String,
    private val busy: Boolean,
    private val appendSeq: Int,
    private val connected: Boolean,
    private val colorScheme: ColorScheme,
    private val onRetry: () -> Unit,
    private val onStop: () -> Unit,
    private val onClear: () -> Unit,
    private val localIdSeqState: MutableState<Long>,
    private val pullConnection: PullConnection,
    private val listState: TransformingLazyColumnState,
    private val outbox: DeviceOutbox,
    private val input: TextFieldState,
    private val enabled: Boolean,
    private val onHint: (String) -> Unit,
    private val onAction: () -> Unit,
    private val api: HermesApi,
    private val messages: SnapshotStateList<ChatMessage>,
    private val loadedCountState: MutableState<Int>,
    private val localAppendSeqState: MutableState<Int>,
    private val statusState: MutableState<String>,
) : kotlin.jvm.functions.Function4<BoxScope, PaddingValues, Composer, Int, Unit> {
    /**
     * The Composer and Int arguments are passed straight through, so the captured values must stay
     * in the same order as chatFlowScreenContent's parameters. busy, connected, enabled and the
     * other plain values are fixed when this object is built, so a new instance is needed to see
     * newer values.
     */
    override fun invoke(p1: BoxScope, p2: PaddingValues, p3: Composer, p4: Int) = chatFlowScreenContent(baseUrl, token, busy, appendSeq, connected, colorScheme, onRetry, onStop, onClear, localIdSeqState, pullConnection, listState, outbox, input, enabled, onHint, onAction, api, messages, loadedCountState, localAppendSeqState, statusState, p1, p2, p3, p4)
}
