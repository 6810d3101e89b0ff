package com.elderex.wear.ui

import androidx.compose.runtime.MutableState

/** 发送失败回调：交给 [onSendFail] 处理队列与状态文案。 */
internal fun chatFlowSendFail(
    id: Long,
    gen: Int,
    err: String?,
    retryable: Boolean,
    fifo: DeviceOutbox,
    isActive: () -> Boolean,
    status: MutableState<String?>,
): Unit = onSendFail(fifo, isActive, status, id, gen, err, retryable)
