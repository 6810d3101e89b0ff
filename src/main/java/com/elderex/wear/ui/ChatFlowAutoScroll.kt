/*
 * Merges a timeline received from the server into the local message list and scrolls to the end.
 * This happens only when no request is busy, no local message was appended since the timeline was
 * captured, and the list is already at its bottom. The server session id is reported before the
 * merge.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import com.elderex.wear.data.ChatMessage

/** 空闲、无新的本地追加且已在列表底时，合并同步来的时间线并滚到底。 */
internal class ChatFlowAutoScroll(
    private val busy: Boolean,
    private val appendSeq: Int,
    private val listState: TransformingLazyColumnState,
    private val onServerSessionId: (String?) -> Unit,
    private val sid: String?,
    private val list: List<ChatMessage>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val localAppendSeqState: MutableState<Int>,
    private val loadedCountState: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (busy) return
        // A mismatch, such as appendSeq 3 while the state holds 4, means a local append happened
        // after this timeline was captured, so it is skipped.
        if (localAppendSeqState.value != appendSeq) return
        if (listState.canScrollForward) return
        // 时间线合并后滚到列表底
        onServerSessionId(sid)
        // When the merge returns false, the loaded count and scroll position stay untouched.
        if (!messages.mergeTimeline(list)) return
        loadedCountState.value = messages.size
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        // An empty layout gives -1, so there is no item to scroll to.
        if (lastIndex < 0) return
        // Any failure from the scroll, including cancellation, is caught here and not rethrown.
        runCatching { listState.scrollToItem(lastIndex) }
    }
}
