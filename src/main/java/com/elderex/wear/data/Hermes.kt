/*
 * Holds the shared data-layer helpers: placeholder-message filtering, JSON-to-SessionInfo parsing
 * with a string cleaner, and lazily built OkHttp clients. Every specialised client is derived from
 * sharedHttp through newBuilder, so it keeps the base client's IPv4-first DNS, connection retry
 * and 15 s connect timeout. OkHttp also shares the base client's connection pool and dispatcher
 * with clients built this way.
 */
package com.elderex.wear.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

private val PLUMBING_PREFIXES = listOf(
    "[PRIOR CONTEXT",
    "[END OF PRIOR CONTEXT",
    "CONTEXT COMPACTION",
    "[CONTEXT COMPACTION",
    "[IMPORTANT: Background process",
)

/** 过滤 Dashboard 内部系统占位消息。 */
internal fun isPlumbingMessage(content: String): Boolean {
    // Leading whitespace is ignored and case is not, so "  [prior context ..." matches the first
    // prefix.
    val t = content.trimStart()
    return PLUMBING_PREFIXES.any { t.startsWith(it, ignoreCase = true) }
}

/**
 * Absent, JSON-null or "null" strings become empty through str, a blank title becomes the
 * placeholder text, and missing numbers become 0.
 */
internal fun parseSession(o: JSONObject) = SessionInfo(
    id = o.str("id"),
    title = o.str("title").ifBlank { "(无标题)" },
    preview = o.str("preview"),
    lastActive = o.optDouble("last_active", 0.0),
    source = o.str("source"),
    messageCount = o.optInt("message_count", 0),
)

/** 清洗字符串：null / "null" / 仅空白 都算空。 */
internal fun JSONObject.str(key: String, fallback: String = ""): String {
    // isNull is true for both a missing key and JSON null. Returning here stops optString from
    // turning a JSON null into the text "null".
    if (isNull(key)) return fallback
    val v = optString(key).trim()
    return if (v.isEmpty() || v == "null") fallback else v
}

/**
 * 共享 HTTP 客户端（懒加载，进程内单例）。
 * - 只用 IPv4 地址解析（见 IPv4OnlyDns）。
 * - 15s 连接 / 20s 读写 / 25s 总超时，连接失败时重试。
 * - 长任务走下方基于它派生的独立客户端。
 */
internal val sharedHttp: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .dns(IPv4OnlyDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}

/** 流式请求：基于 sharedHttp，不限读取，总超时 15 分钟。 */
internal val sharedStream: OkHttpClient by lazy {
    // A read timeout of 0 turns off the per-read limit, so only callTimeout bounds a long
    // response.
    sharedHttp.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
}

/** 聊天请求：不限读取，总超时 20 分钟。 */
internal val sharedChat: OkHttpClient by lazy {
    sharedHttp.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.MINUTES)
        .build()
}

/** 压缩会话：放开读取超时，总超时 10 分钟。 */
internal val sharedCompress: OkHttpClient by lazy {
    sharedHttp.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
}

/** 文件下载：单独放宽总超时。 */
internal val sharedDownload: OkHttpClient by lazy {
    // Unlike the other derived clients, this one keeps a 30 s read limit, so a stalled transfer
    // fails before the 10-minute call limit.
    sharedHttp.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
}
