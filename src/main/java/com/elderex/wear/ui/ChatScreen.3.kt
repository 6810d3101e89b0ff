package com.elderex.wear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import androidx.wear.compose.material3.ColorScheme
import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.HermesApi

// Scrollable content of the chat screen: the top bar, the message list with
// its loading hint and the bottom input dock.
// Uses retrySend, MessageCard, HintLine, NewestMarker, ChatDock and send,
// declared elsewhere in this file.
@Composable
fun ChatScreenContent(
    title: String, subtitle: String, busy: Boolean, unread: Int, hasFailed: Boolean, scheme: ColorScheme,
    onBack: () -> Unit, onTitle: () -> Unit, onMenu: () -> Unit,
    errorText: MutableState<String?>,
    pullConnection: NestedScrollConnection,
    listState: TransformingLazyColumnState,
    outbox: DeviceOutbox,
    inputState: TextFieldState,
    canSend: Boolean,
    onSubmit: (String) -> Unit,
    onSent: () -> Unit,
    api: HermesApi,
    list: SnapshotStateList<ChatMessage>,
    loadingOlder: MutableState<Boolean>,
    sendBusy: MutableState<Boolean>,
    stuckToBottom: MutableState<Boolean>,
    contentPadding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        HermesTopBar(
            title = title,
            subtitle = subtitle,
            subtitleColor = when {
                // Busy wins over the error states, so the subtitle stays neutral while a reply is
                // running, even with unread messages or failures pending.
                busy -> scheme.onSurfaceVariant
                // Any unread count, shown error text or failed send colours the subtitle as an
                // error.
                unread > 0 || errorText.value != null || hasFailed -> scheme.error
                else -> scheme.onSurfaceVariant
            },
            onBack = onBack,
            onTitle = onTitle,
            onMenu = onMenu,
        )
        // The weight gives the list all the height left below the top bar. The dock is laid over
        // the list's bottom edge, which is why the list pads its bottom by dockClearance.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Clipping keeps items inside the box and off the top bar. Scroll deltas pass through
            // pullConnection before and after the list consumes them.
            TransformingLazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().clipToBounds().nestedScroll(pullConnection),
                contentPadding = PaddingValues(top = 2.dp, bottom = HermesUi.dockClearance),
                verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing),
            ) {
                if (loadingOlder.value) item { HintLine("加载历史…", scheme.onSurfaceVariant) }
                // Items are keyed by message id, so the ids in list must be unique.
                items(list.size, key = { list[it].id }, contentType = { "msg" }) { i ->
                    val m = list[i]
                    // Only user messages have an outbox entry (send status / retry).
                    val item = if (m.role == "user") outbox.outbox[m.id] else null
                    MessageCard(
                        m,
                        item,
                        { id -> retrySend(outbox, errorText, id) },
                    )
                }
                // The marker has a fixed key and always comes after the last message.
                item(key = "newest-marker") {
                    NewestMarker()
                }
            }
            // The dock is declared after the list, so it draws on top of it.
            ChatDock(
                input = inputState,
                running = busy,
                onSend = {
                    send(inputState, canSend, outbox, busy, onSubmit, onSent, list, errorText, sendBusy, stuckToBottom)
                },
                onStop = { outbox.currentCall?.cancel() },
                onTranscribe = { bytes, cb -> api.transcribe(bytes, cb) },
                onError = { errorText.value = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
