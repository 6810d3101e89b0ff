package com.elderex.wear.data

/** 会话列表项。 */
data class SessionInfo(
    val id: String,
    val title: String,
    val preview: String,
    val lastActive: Double,
    val source: String,
    val messageCount: Int,
)
