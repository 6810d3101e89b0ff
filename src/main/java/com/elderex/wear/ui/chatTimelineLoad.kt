/*
 * Applies a loaded timeline: the loading flag is cleared, a failure only copies err into status,
 * and a success reports sid before filling or merging messages and recording their count.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elderex.wear.data.ChatMessage

/** 时间线加载完成：列表为空则首屏赋值，否则合并。 */
internal fun chatTimelineLoad(
    list: List<ChatMessage>?,
    err: String?,
    onServerSessionId: (String?) -> Unit,
    sid: String?,
    messages: SnapshotStateList<ChatMessage>,
    loadingHistory: MutableState<Boolean>,
    status: MutableState<String?>,
    loadedCount: MutableState<Int>,
): Unit {
    loadingHistory.value = false
    if (list == null) {
        // A null err clears the status.
        status.value = err
        return
    }
    onServerSessionId(sid)
    if (messages.isEmpty()) {
        messages.addAll(list)
    } else {
        messages.mergeTimeline(list)
    }
    // Stores the size of messages after the fill or merge, not the size of list.
    loadedCount.value = messages.size
}
