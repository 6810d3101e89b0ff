/*
 * Finishes an address resolution: the resolving flag is cleared first, then either the session is
 * stored or resolveErr receives err, with a fallback text when err is null.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import com.elderex.wear.data.SessionInfo

/** 地址推导结果回调：成功 → serverSession；失败 → resolveErr 文案。 */
internal fun applyResolvedAddress(
    info: SessionInfo?,
    err: String?,
    resolving: MutableState<Boolean>,
    serverSession: MutableState<SessionInfo?>,
    resolveErr: MutableState<String?>,
): Unit {
    resolving.value = false
    if (info != null) serverSession.value = info
    else resolveErr.value = err ?: "未知错误"
}
