package com.elderex.wear.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.HermesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ChatFlow：发送走地址通道（sendAddressMessage），timeline 定时拉取作快照
@Composable
private fun ChatFlow(
    api: HermesApi, deviceId: String, title: String,
    fifo: DeviceOutbox, deviceScope: CoroutineScope, isActive: () -> Boolean,
    commandBusy: Boolean, notice: String?, onDismissNotice: () -> Unit,
    onCommand: (LocalCommand) -> Unit, onServerSessionId: (String) -> Unit,
    onOpenFiles: () -> Unit, onOpenSettings: () -> Unit, onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val inputState = rememberTextFieldState()
    val sending = fifo.inFlight != null
    val loadingHistory = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf<String?>(null) }
    val listState = rememberTransformingLazyColumnState()
    val cc = MaterialTheme.colorScheme
    val localAppendSeq = remember { mutableStateOf(0) }
    val localIdSeq = remember { mutableStateOf(-1L) }
    val loadedCount = remember { mutableStateOf(0) }
    val didInitialScroll = remember { mutableStateOf(false) }
    val timelineLimit = 50

    fun loadTimeline() {
        loadingHistory.value = true
        api.deviceTimeline(deviceId, timelineLimit) { tl, sid, err ->
            scope.launch {
                if (tl != null) {
                    onServerSessionId(sid.orEmpty())
                    // Tool rows are not counted toward the page size used for pull refresh.
                    messages.clear(); messages.addAll(tl); loadedCount.value = tl.count { it.role != "tool" }
                } else status.value = "加载失败：${err ?: "-"}"
                loadingHistory.value = false
            }
        }
    }

    val doPullRefresh = remember(api, deviceId, scope, onServerSessionId, listState) { {
        if (!loadingHistory.value) {
            // The first non-tool message is the anchor, and the page grows by 40. For example, 50
            // loaded requests 90, then the list scrolls back to the anchor.
            loadingHistory.value = true; val beforeKey = if (loadedCount.value > 0) messages.firstOrNull { it.role != "tool" }?.id else null; val pageBefore = if (loadedCount.value > 0) loadedCount.value + 40 else timelineLimit
            api.deviceTimeline(deviceId, pageBefore) { tl, sid, err -> scope.launch { if (tl != null) { onServerSessionId(sid.orEmpty()); messages.clear(); messages.addAll(tl); loadedCount.value = tl.count { it.role != "tool" }
                        if (beforeKey != null) { val idx = messages.indexOfFirst { it.id == beforeKey }; if (idx >= 0) listState.scrollToItem(idx) } else listState.scrollToItem(0) }
                    else status.value = "上拉刷新失败：${err ?: "-"}"; loadingHistory.value = false } }
        }
    } }
    var pullAccum by remember { mutableStateOf(0f) }
    val pullConnection = remember { object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            val dy = available.y
            // Overscroll past the end is counted only when the list cannot scroll further. More
            // than 150 px starts a refresh, and scrolling back resets the count.
            if (dy < 0f && !listState.canScrollForward) {
                pullAccum += -dy
                if (pullAccum > 150f) { pullAccum = 0f; doPullRefresh() }
            } else if (dy > 0f) pullAccum = 0f
            return Offset.Zero
        }
    } }

    LaunchedEffect(Unit) {
        loadTimeline() }

    // 空闲时每 8 秒拉取一次 timeline
    LaunchedEffect(sending) {
        // While sending, polling stops. The effect is keyed on sending, so it restarts once the
        // send ends.
        if (sending) return@LaunchedEffect
        while (true) {
            delay(8_000L)
            if (!sending && !loadingHistory.value) {
                val seq = localAppendSeq.value
                api.deviceTimeline(deviceId, timelineLimit) { tl, sid, err ->
                    if (tl != null && err == null) scope.launch {
                        // The snapshot is dropped if a send started or a local row was appended
                        // after the request went out, so optimistic rows are not wiped by an older
                        // server list.
                        if (sending || localAppendSeq.value != seq) return@launch
                        onServerSessionId(sid.orEmpty())
                        // Read before the list is replaced, so the view follows new messages only
                        // when the user was already at the bottom.
                        val atEnd = !listState.canScrollForward
                        messages.clear(); messages.addAll(tl); loadedCount.value = tl.count { it.role != "tool" }
                        if (atEnd) { val last = listState.layoutInfo.totalItemsCount - 1; if (last >= 0) listState.scrollToItem(last) }
                    }
                }
            }
        }
    }

    // Keyed on the in-flight id. The loop ends as soon as a callback clears or replaces inFlight.
    val active = fifo.inFlight; LaunchedEffect(active) { val v = fifo.inFlight
        if (v != null) {
            delay(5_000L); while (fifo.inFlight == v) {
                // This check runs every 5 s and fails the item once 1,260,000 ms (21 minutes) have
                // passed since sentAt.
                if (System.currentTimeMillis() - fifo.sentAt > 1_260_000L) {
                    val m = fifo.outbox[v]; if (m != null && m.state == OutState.SENDING) fifo.outbox[v] = m.copy(state = OutState.FAILED, reason = "等待超时（20 分钟没有响应）")
                    // The current call is read before it is cleared, and liveGen is zeroed before
                    // the cancel, so the cancelled call's error callback is ignored. The pumpTick
                    // bump lets the pump move on to the next queued item.
                    fifo.liveGen = 0; val c = fifo.currentCall; if (fifo.inFlight == v) { fifo.inFlight = null; fifo.currentCall = null }; c?.cancel(); fifo.pumpTick++; break
                }
                delay(5_000L)
            }
        }
    }

    LaunchedEffect(loadedCount.value, loadingHistory.value) { if (messages.isEmpty() || loadingHistory.value || didInitialScroll.value) return@LaunchedEffect
        // Layout may not hold every item yet, so the scroll is retried at 150, 600 and 1050 ms. It
        // runs once per screen.
        repeat(3) { i -> delay(if (i == 0) 150L else 450L)
            val last = listState.layoutInfo.totalItemsCount - 1; if (last >= 0) runCatching { listState.scrollToItem(last) }
        }; didInitialScroll.value = true
    }

    // 地址式 FIFO：同一时刻只发送一条排队消息；结果写回 outbox
    val pump = fifo.pumpTick
    // Only one send at a time: this returns while an item is in flight and runs again on each
    // pumpTick change.
    LaunchedEffect(pump, active) { if (fifo.inFlight != null) return@LaunchedEffect
        // The index advances only when nothing is removed, so adjacent stale ids are not skipped.
        var i = 0; while (i < fifo.queue.size) { val id = fifo.queue[i]
            val m = fifo.outbox[id]; if (m == null || m.state == OutState.DONE) fifo.queue.removeAt(i) else i++
        }
        if (fifo.outbox.isNotEmpty()) {
            // Finished or failed outbox entries whose bubble is no longer in messages, for example
            // after a timeline snapshot replaced it, are dropped.
            val shown = HashSet<Long>(messages.size * 2); for (m in messages) shown += m.id
            for (id in fifo.outbox.keys.toList()) {
                val bm = fifo.outbox[id] ?: continue; if ((bm.state == OutState.DONE || bm.state == OutState.FAILED) && id !in shown) fifo.outbox.remove(id)
            }
        }
        val id = fifo.queue.firstOrNull { fifo.outbox[it]?.state == OutState.QUEUED } ?: return@LaunchedEffect
        val m = fifo.outbox[id] ?: return@LaunchedEffect
        // Each dispatch gets a new generation. The reply and error callbacks act only while
        // liveGen still equals it, so a reply that arrives after the timeout (which sets liveGen
        // to 0) is dropped.
        val gen = fifo.dispatchGen + 1; fifo.dispatchGen = gen; fifo.liveGen = gen; fifo.inFlight = id; fifo.sentAt = System.currentTimeMillis()
        fifo.outbox[id] = m.copy(state = OutState.SENDING)
        fifo.currentCall = api.sendAddressMessage(deviceId, m.text, { reply, sessionId ->
            deviceScope.launch {
                if (fifo.liveGen != gen) return@launch; fifo.liveGen = 0; fifo.currentCall = null; if (fifo.inFlight == id) fifo.inFlight = null
                val cur = fifo.outbox[id]; if (cur != null) fifo.outbox[id] = cur.copy(state = OutState.DONE)
                fifo.queue.remove(id)
                onServerSessionId(sessionId)
                if (isActive()) {
                    // Local ids start at -1 and count down, so each local row has its own negative
                    // key. The id < 0 check in the bubble list relies on this.
                    val localId = localIdSeq.value; localIdSeq.value = localId - 1
                    messages.add(ChatMessage(localId, "assistant", reply, null, false, 0L, "manual", null)); localAppendSeq.value += 1
                    status.value = null
                }
                fifo.pumpTick++
            }
        }, { err, _ ->
            deviceScope.launch { if (fifo.liveGen != gen) return@launch; fifo.liveGen = 0; fifo.currentCall = null; if (fifo.inFlight == id) fifo.inFlight = null
                val cur = fifo.outbox[id]; if (cur != null) fifo.outbox[id] = cur.copy(state = OutState.FAILED, reason = err)
                if (isActive()) status.value = "地址通道：有新事务失败，请重试"
                fifo.pumpTick++
            }
        })
    }

    val queued = fifo.outbox.values.count { it.state == OutState.QUEUED }; val failed = fifo.outbox.values.count { it.state == OutState.FAILED }
    val noticeIsWarn = notice?.startsWith("⚠") == true
    val footerStatus = when { sending && queued > 0 -> "回复中…（$queued 条排队）"; sending -> "回复中…"; loadingHistory.value -> "加载历史…"
        failed > 0 -> "$failed 条发送失败，点消息可重发"; notice != null -> notice
        else -> status.value ?: "${messages.size} 条消息" }
    ScreenScaffold(scrollState = listState) { paddingValues ->
        TransformingLazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxSize().nestedScroll(pullConnection), state = listState, contentPadding = paddingValues) {
            item { Text(text = title, style = MaterialTheme.typography.labelSmall, color = cc.primary, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable(onClick = onBack).padding(start = 4.dp, end = 4.dp, bottom = 2.dp)) }
            // Only plain-text local bubbles copy their text back into the input. A failed one is
            // re-queued, and its id is re-added only if it is missing.
            items(messages, key = { it.id }) { m -> ChatBubble(m, onClick = if (m.id < 0 && m.imageUrls.isEmpty() && m.imageCaption == null) { { m.content?.let { inputState.setTextAndPlaceCursorAtEnd(it) } } } else null,
                failMark = if (m.id < 0) fifo.outbox[m.id]?.takeIf { it.state == OutState.FAILED }?.let { out -> { fifo.outbox[m.id] = out.copy(state = OutState.QUEUED, reason = null); if (m.id !in fifo.queue) fifo.queue.add(m.id); fifo.pumpTick += 1 } } else null) }
            item { Text(
                text = footerStatus,
                style = MaterialTheme.typography.labelSmall,
                color = if (failed > 0 || noticeIsWarn) cc.error else cc.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = onDismissNotice).padding(horizontal = 4.dp),
            )
            }
            item { ChatInputRow(inputState, onSend = {
                    val text = inputState.text.toString().trim()
                    if (text.isNotEmpty()) {
                        val id = localIdSeq.value; localIdSeq.value = id - 1
                        fifo.outbox[id] = OutItem(id, text, OutState.QUEUED, null, false)
                        fifo.queue.add(id)
                        // The bubble reuses the outbox key, so the fail mark can look up this
                        // message's outbox state by its id.
                        messages.add(ChatMessage(id, "user", text, null, false, 0L, "manual", null)); localAppendSeq.value += 1
                        inputState.clearText()
                        fifo.pumpTick += 1
                    }
                },
                    enabled = !commandBusy, loading = sending, onOpenFiles = onOpenFiles, onOpenSettings = onOpenSettings) }
            item { Text("上滑到底看新消息", style = MaterialTheme.typography.labelSmall, color = cc.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(6.dp), textAlign = TextAlign.Center) }
        }
    }
}
