/*
 * Scrolls a chat list to its end after a 450 ms delay.
 */
package com.elderex.wear.ui

import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import kotlinx.coroutines.delay

/** 延迟后滚到末项；列表为空则不滚，滚动异常被吞掉。 */
internal suspend fun chatFlowPullRefresh(listState: TransformingLazyColumnState) {
    delay(450)
    // For 10 items the target index is 9.
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    if (lastIndex < 0) return
    runCatching { listState.scrollToItem(lastIndex) }
}
