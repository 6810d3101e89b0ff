/*
 * Handles a /new result: the busy flag is cleared, then a failure only sets an error notice, while
 * a success switches serverSession, bumps viewRevision and announces the new session.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import com.elderex.wear.data.SessionInfo

/** `/new` 创建会话结果回调：成功 → 切到新 session + 刷新视图 + notice；失败 → notice 报错。 */
@Suppress("LongParameterList")
internal fun chatCreateSessionResult(
    info: SessionInfo?,
    err: String?,
    title: String?,
    commandBusy: MutableState<Boolean>,
    notice: MutableState<String?>,
    serverSession: MutableState<SessionInfo?>,
    viewRevision: MutableState<Int>,
): Unit {
    commandBusy.value = false
    if (info == null) {
        notice.value = "⚠ 新建会话失败：${err ?: "未知错误"}"
        return
    }
    serverSession.value = info
    viewRevision.value += 1
    // A null or blank title gives the notice without a name.
    notice.value = if (title?.isNotBlank() == true) "已新建会话「$title」" else "已新建会话"
}
