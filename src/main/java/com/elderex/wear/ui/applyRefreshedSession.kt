package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import com.elderex.wear.data.SessionInfo

/** 刷新后拉到 session 信息则写回。 */
internal fun applyRefreshedSession(
    info: SessionInfo?,
    serverSession: MutableState<SessionInfo?>,
): Unit { if (info != null) { serverSession.value = info } }
