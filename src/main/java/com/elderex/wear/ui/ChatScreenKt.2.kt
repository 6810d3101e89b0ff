package com.elderex.wear.ui

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.HermesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// compose state 的读写
private fun MutableState<Boolean>.readFlag(): Boolean = value
private fun MutableState<Boolean>.writeFlag(value: Boolean) { this.value = value }
private fun MutableState<String?>.readText(): String? = value
private fun MutableState<Int>.readInt(): Int = value
private fun MutableState<Int>.writeInt(value: Int) { this.value = value }
private fun MutableState<Long>.readLong(): Long = value
private fun MutableState<Long>.writeLong(value: Long) { this.value = value }
private fun MutableState<Int>.readCount(): Int = value
private fun MutableState<Int>.writeCount(value: Int) { this.value = value }
private fun MutableState<Boolean>.readToggle(): Boolean = value
private fun MutableState<Boolean>.writeToggle(value: Boolean) { this.value = value }
private fun MutableState<Float>.readFloat(): Float = value
private fun MutableState<Float>.writeFloat(value: Float) { this.value = value }

/**
 * 把服务器最新时间线合并进本地 state：
 *  - 服务器有的：原样显示真实 id，排在最前。
 *  - 本地占位（id <= 0）若在服务器结果里有同 role+content 且 id 新于本地已有最新真实 id 的副本，
 *    视为已落库，去掉占位。
 *  - 服务器没有的占位：原样保留。
 * 返回列表是否有变化。
 */
internal fun SnapshotStateList<ChatMessage>.mergeTimeline(fetched: List<ChatMessage>): Boolean {
    // Placeholders match only server copies newer than the newest real id shown, so an older
    // identical message cannot remove a fresh placeholder. With no real id yet this is -1, so
    // every fetched message qualifies.
    val lastRealId = this.lastOrNull { it.id > 0 }?.id ?: -1L
    val keptHidden = ArrayList<ChatMessage>(size + fetched.size)
    outer@ for (h in this) {
        if (h.id > 0) continue
        for (f in fetched) {
            if (f.id > lastRealId && f.role == h.role && f.content == h.content) continue@outer
        }
        keptHidden.add(h)
    }
    // Server messages go first, surviving placeholders after them in their old order. Example:
    // local [5 "a", -1 "hi"], fetched [5 "a", 6 "hi"]; 6 > 5 drops the placeholder, giving [5, 6].
    keptHidden.addAll(0, fetched)
    // Elementwise check so an unchanged timeline leaves the list alone and nothing recomposes.
    val changed = keptHidden.size != size || keptHidden.indices.any { keptHidden[it] != this[it] }
    if (!changed) return false
    clear()
    addAll(keptHidden)
    return true
}

private fun loadTimeline(
    api: HermesApi,
    sid: String,
    gen: Int,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    onReply: (String) -> Unit,
    sessionTokens: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>,
    countAtSend: MutableState<Int>,
) {
    loading.writeFlag(true)
    api.deviceTimeline(sid, gen) { items, err, seen ->
        scope.launch {
            if (seen != null) onReply(seen)
            if (err != null) { status.setStatus(err) }
            else { if (sessionTokens.mergeTimeline(items)) countAtSend.writeInt(sessionTokens.count { it.id > 0 }) }
            loading.writeFlag(false)
        }
    }
}

private fun pullRefreshAction(
    scope: CoroutineScope,
    api: HermesApi,
    sid: String,
    gen: Int,
    loading: MutableState<Boolean>,
    onReply: (String) -> Unit,
    sessionTokens: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>,
    countAtSend: MutableState<Int>,
    listState: TransformingLazyColumnState,
) {
    loadTimeline(api, sid, gen, loading, scope, onReply, sessionTokens, status, countAtSend)
    // The scroll starts at once and does not wait for the load.
    scope.launch { listState.scrollToItem(0) }
}

// 这轮发送成功：标记 DONE 并回调 onReply。仅 seq 对得上才处理，且仅当前会话才动 UI。
internal fun onSendOk(
    outbox: DeviceOutbox, onReply: (String) -> Unit, isCurrent: () -> Boolean,
    sessionTokens: SnapshotStateList<ChatMessage>, nextId: MutableState<Long>,
    countAtSend: MutableState<Int>, status: MutableState<String?>,
    id: Long, seq: Int, out: String, sid: String,
) {
    // Callbacks from an older generation are dropped, and a second callback for the same item
    // fails the SENDING check.
    if (seq != outbox.liveGen) return
    val cur = outbox.outbox[id]; if (cur == null || cur.state != OutState.SENDING) return
    // Clear the in-flight slot only if it still belongs to this item.
    if (outbox.inFlight == id) { outbox.inFlight = null; outbox.currentCall = null }
    outbox.outbox[id] = cur.copy(state = OutState.DONE, error = null)
    outbox.pumpTick++
    onReply(sid)
    // onReply runs for any session; the screen state changes only for the current one.
    if (!isCurrent()) return
    if (out.isNotBlank()) {
        sessionTokens.add(ChatMessage(nextId.readLong(), "assistant", out))
        // Local ids keep decreasing, so each placeholder gets a distinct id.
        nextId.writeLong(nextId.readLong() - 1)
        countAtSend.writeInt(countAtSend.readInt() + 1)   // 这条回复非空 → 计入
    } else if (status.readText() == null) {
        status.setStatus("这一轮没有内容返回")  // 空响应给点提示
    }
}

// 这轮发送失败：网络错且未重试过 → 重排一次（QUEUED 并标记 retried，不无限重试）；
// 否则 → FAILED 留待手动重发。isCurrent 只管状态栏。
internal fun onSendFail(
    outbox: DeviceOutbox, isCurrent: () -> Boolean, status: MutableState<String?>,
    id: Long, seq: Int, err: String?, isNetwork: Boolean,
) {
    if (seq != outbox.liveGen) return
    val cur = outbox.outbox[id]; if (cur == null || cur.state != OutState.SENDING) return
    if (outbox.inFlight == id) { outbox.inFlight = null; outbox.currentCall = null }
    // A network error is requeued once; a second one ends in FAILED.
    if (isNetwork && !cur.retried) {
        outbox.outbox[id] = cur.copy(state = OutState.QUEUED, error = err, retried = true)
    } else {
        outbox.outbox[id] = cur.copy(state = OutState.FAILED, error = err)
        if (isCurrent()) status.setStatus(err)
    }
    outbox.pumpTick++
}

// 手动重发失败条：重置 FAILED → QUEUED（清 retried，重新给一次自动重试机会）。
private fun retrySend(
    outbox: DeviceOutbox, status: MutableState<String?>, id: Long,
) {
    val cur = outbox.outbox[id]
    if (cur == null || cur.state != OutState.FAILED) return
    outbox.outbox[id] = cur.copy(state = OutState.QUEUED, error = null, retried = false)
    // The contains check prevents duplicate queue entries.
    if (!outbox.queue.contains(id)) outbox.queue.add(id)
    status.setStatus(null)
    outbox.pumpTick++
}

private fun send(
    input: TextFieldState, busy: Boolean, outbox: DeviceOutbox, confirmingNew: Boolean,
    runLocal: (LocalCommand) -> Unit, wake: () -> Unit,
    sessionTokens: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>, nextId: MutableState<Long>, countAtSend: MutableState<Int>,
) {
    val txt = input.text.toString().trim(); if (txt.isEmpty()) return
    // 本机命令：不进发送队列。忙、正在确认或队列里还有排队消息时拒绝。
    parseLocalCommand(txt)?.let { cmd ->
        input.clearText()
        if (busy) { status.setStatus("上一个命令还在执行，稍等一下再用 new / compress"); return }
        val bgBusy = outbox.queue.any { outbox.outbox[it]?.state == OutState.QUEUED }
        if (confirmingNew || bgBusy) {
            status.setStatus("还有消息没发完（回复中/排队），等清空再用 new / compress"); return
        }
        status.setStatus(null); runLocal(cmd); return
    }
    // 正在新建/压缩会话时不发送。
    if (busy) { status.setStatus("正在新建/压缩会话，稍等一下再发"); return }
    // Input is cleared only after the busy check, so a refused send keeps the text.
    input.clearText(); wake(); status.setStatus(null)
    // 乐观正文先上屏，用本地递减的隐藏 id。
    val hid = nextId.readLong(); nextId.writeLong(hid - 1)
    sessionTokens.add(ChatMessage(hid, "user", txt))
    countAtSend.writeCount(countAtSend.readCount() + 1)
    // 入队列（不直发），由 pump 发送。
    outbox.outbox[hid] = OutItem(hid, txt, OutState.QUEUED)
    if (!outbox.queue.contains(hid)) outbox.queue.add(hid)
    outbox.pumpTick++
}
