package com.elderex.wear.ui

/** 发件历史中的一条：原文 + 发送状态。 */
internal data class OutItem(
    val id: Long,
    val text: String,
    val state: OutState,
    val error: String? = null,
    val retried: Boolean = false,
)
