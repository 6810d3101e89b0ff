/*
 * Handles a /compress result: the busy flag is always cleared first, then a failure sets only an
 * error notice, while a success builds a summary notice, bumps viewRevision and, for a device
 * chat, refreshes the snapshot.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import com.elderex.wear.data.CompressResult
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.SessionInfo
import kotlinx.coroutines.CoroutineScope

/** `/compress` 结果回调：成功 → 告知压缩效果 + 刷新快照；失败 → 告知原因。 */
@Suppress("LongParameterList")
internal fun chatCompressResult(
    result: CompressResult?,
    err: String?,
    commandBusy: MutableState<Boolean>,
    notice: MutableState<String?>,
    viewRevision: MutableState<Int>,
    api: HermesApi,
    deviceId: String?,
    scope: CoroutineScope,
    serverSession: MutableState<SessionInfo?>,
): Unit {
    commandBusy.value = false
    if (result == null) {
        notice.value = "⚠ 压缩失败：${err ?: "未知错误"}"
        return
    }
    // Tokens saved, e.g. 1200 before and 800 after gives 400; a zero or negative difference adds
    // no saving text.
    val saved = result.tokensBefore - result.tokensAfter
    var note =
        "已压缩：${result.tokensBefore} → ${result.tokensAfter} tokens" +
            (if (saved > 0) "（省 $saved）" else "") +
            "，消息 ${result.messagesBefore} → ${result.messagesAfter} 条"
    // Only an explicit false adds the warning; a null persisted leaves the note as it is.
    if (result.persisted == false) note += "；⚠ 没写进持久层，重启后会回到压缩前"
    notice.value = note
    viewRevision.value += 1
    // A null deviceId is a chat on a given session: the watch's address session is not read.
    if (deviceId != null) refreshSnapshot(api, deviceId, scope, serverSession)
}
