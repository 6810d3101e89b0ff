/*
 * Wraps the server's JSON-over-HTTP API: every public method builds a request, enqueues it
 * asynchronously and reports back only through caller-supplied callbacks, which OkHttp runs on its
 * own worker threads. Requests under /api/ start from base(), which joins baseUrl and the path and
 * adds the bearer header; each response is closed with use and its body is parsed with org.json.
 * Non-2xx statuses become message strings, in most methods through httpError. Message-list methods
 * drop blank or plumbing content and deduplicate by id. Chat sends return their Call so the caller
 * can cancel it, and transcribe posts raw audio to a separate endpoint with no bearer header.
 */
package com.elderex.wear.data

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.URLEncoder
import java.net.UnknownHostException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hermes API Server 的轻量客户端（OkHttp）。
 *
 * /api/ 请求带 Authorization: Bearer <apiKey>。
 *
 * 本文件不依赖 Android 框架类。
 */
class HermesApi(
    private val baseUrl: String,
    private val apiKey: String,
) {
    /**
     * Most requests go through sharedHttp; chat sends, streams and compressions pick sharedChat,
     * sharedStream or sharedCompress at the call site instead.
     */
    private val client = sharedHttp
    /**
     * One media type shared by every JSON request body built in this class.
     */
    private val json = "application/json".toMediaType()

    /** 非 2xx 时的错误文案：优先取服务端 {"error":{"message":...}}，
     *  否则为 HTTP code 加正文前 160 字。 */
    private fun httpError(code: Int, body: String?): String {
        // A null or empty body makes JSONObject("") throw, and a non-JSON body throws as well;
        // runCatching turns both into null. A missing "message" key gives "" from optString, which
        // the blank check below also rejects.
        val server = runCatching { JSONObject(body ?: "").optJSONObject("error")?.optString("message") }.getOrNull()
        if (!server.isNullOrBlank()) return server
        val tail = body?.trim().orEmpty()
        // Example: status 404 with body "Not Found" gives "HTTP 404：Not Found"; status 500 with an
        // empty body gives just "HTTP 500". Only the first 160 characters of a long body are kept.
        return "HTTP $code" + if (tail.isNotEmpty()) "：${tail.take(160)}" else ""
    }

    private fun base(path: String) = Request.Builder()
        .url("$baseUrl$path")
        .addHeader("Authorization", "Bearer $apiKey")

    // ---- 寻址模式（地址卡）----
    /** 设备的当前 Agent Session。
     *  onResult: session 或错误信息。 */
    fun addressSession(deviceId: String, onResult: (SessionInfo?, String?) -> Unit) {
        // deviceId goes into the path exactly as given, with no URL encoding.
        client.newCall(base("/api/devices/$deviceId/session").get().build())
            .enqueue(object : Callback {
                // Exceptions without a message fall back to a fixed network-error text, and this
                // pattern repeats in every onFailure below.
                override fun onFailure(call: Call, e: IOException) = onResult(null, e.message ?: "网络错误")
                override fun onResponse(call: Call, response: Response) = response.use { r ->
                    val s = runCatching { r.body?.string() }.getOrNull()
                    // A 2xx response still counts as a failure unless its body holds a "session"
                    // object.
                    if (r.isSuccessful) {
                        // optJSONObject returns null when "session" is missing or is not an
                        // object, and runCatching also covers an unreadable or non-JSON body, so
                        // all of these reach the same error branch.
                        val sess = runCatching { JSONObject(s ?: "").optJSONObject("session") }.getOrNull()
                        if (sess == null) onResult(null, "解析失败：响应里没有 session")
                        else onResult(parseSession(sess), null)
                    } else onResult(null, httpError(r.code, s))
                }
            })
    }

    /** 设备的寻址 session 消息（latest 排序）。
     *  onResult: (消息列表, 服务端是否可能还有更老的消息, 错误, 本页原始条数)。
     *  第四项是过滤/去重前的原始条数。 */
    fun addressMessages(
        deviceId: String,
        limit: Int = 30,
        offset: Int = 0,
        onResult: (messages: List<ChatMessage>?, hasMore: Boolean, err: String?, fetched: Int) -> Unit,
    ) {
        // The server returns the newest messages first; offset skips that many from the newest
        // end, so older pages are fetched with a growing offset.
        val path = "/api/devices/$deviceId/messages?limit=$limit&offset=$offset&order=latest"
        client.newCall(base(path).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(null, false, e.message ?: "网络错误", 0)
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                if (!r.isSuccessful) { onResult(null, false, "HTTP ${r.code}", 0); return@use }
                try {
                    // getJSONArray throws when "data" is missing or not an array, and the catch
                    // below reports that as a parse failure with an empty result.
                    val arr = JSONObject(r.body!!.string()).getJSONArray("data")
                    // Counted before filtering, so a caller can step offset by the raw page size
                    // even when entries were dropped below.
                    val fetched = arr.length()
                    val out = ArrayList<ChatMessage>()
                    // 按 id 去重：重叠页里的同一条消息只留一条
                    val seen = HashSet<Long>(arr.length() * 2)
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // 非文本或空内容跳过
                        val c = o.opt("content")
                        // Non-string content (null, an object or an array) and whitespace-only
                        // text both skip the entry.
                        if (c !is String || c.isBlank()) continue
                        // 不是真实对话内容的消息不渲染
                        if (isPlumbingMessage(c)) continue
                        // Entries with no numeric id all map to -1, so only the first of them
                        // survives the dedup check.
                        val mid = o.optLong("id", -1L)
                        // HashSet.add returns false when the id is already present, which is what
                        // drops the repeat.
                        if (!seen.add(mid)) continue  // 重复 id：跳过
                        out.add(ChatMessage(
                            id = mid,
                            role = o.str("role"), content = c,
                            toolName = o.str("tool_name").ifBlank { null },
                        ))
                    }
                    // hasMore is a guess from the raw count: with limit 30, a page of 30 reports
                    // true even if no older messages exist, and 29 reports false.
                    onResult(out, fetched >= limit, null, fetched)
                } catch (e: Exception) { onResult(null, false, "解析失败: ${e.message}", 0) }
            }
        })
    }

    /** 设备级统一时间线（chat + job 产出合一）。
     *  since 为游标，只取其后的条目。
     *  回调：(条目, session_id, 错误)。 */
    fun deviceTimeline(
        deviceId: String,
        limit: Int = 50,
        since: Long? = null,
        onResult: (messages: List<ChatMessage>?, sessionId: String?, err: String?) -> Unit,
    ) {
        // since is appended only when given, so the first call fetches the latest entries and
        // later calls pass a cursor.
        val path = "/api/devices/$deviceId/timeline?limit=$limit" + if (since != null) "&since=$since" else ""
        client.newCall(base(path).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(null, null, e.message ?: "网络错误")
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val s = runCatching { r.body?.string() }.getOrNull()
                // Unlike addressMessages, this error carries the server's message or a body
                // excerpt through httpError.
                if (!r.isSuccessful) { onResult(null, null, httpError(r.code, s)); return@use }
                try {
                    val o = JSONObject(s ?: "")
                    val sid = o.str("session_id").ifBlank { null }
                    // A missing "entries" array yields an empty list with no error, while the
                    // session_id is still reported.
                    val arr = o.optJSONArray("entries") ?: JSONArray()
                    val out = ArrayList<ChatMessage>(arr.length())
                    val seen = HashSet<Long>(arr.length() * 2)
                    for (i in 0 until arr.length()) {
                        val e = arr.getJSONObject(i)
                        val c = e.opt("content")
                        if (c !is String || c.isBlank()) continue
                        if (isPlumbingMessage(c)) continue
                        // 非数字 id 用 hashCode 的非负部分
                        val mid = (e.str("message_id").ifBlank { e.str("id") }).let {
                            // Ids are taken from message_id, or from id when it is blank.
                            // Non-numeric ids fall back to the hash masked to 31 bits: a hash of
                            // -5 becomes 2147483643. Distinct strings can share a hash and then
                            // count as duplicates.
                            it.toLongOrNull() ?: it.hashCode().toLong() and 0x7fffffff
                        }
                        // The same dedup rule as the paged lists, applied to the derived ids.
                        if (!seen.add(mid)) continue
                        out.add(ChatMessage(
                            id = mid, role = e.str("role"), content = c,
                            toolName = e.str("tool_name").ifBlank { null },
                            kind = e.str("kind", "chat"),
                            job = e.str("job").ifBlank { null },
                            sessionId = e.str("session_id").ifBlank { null },
                        ))
                    }
                    // sid comes from the top-level object, while each entry keeps its own
                    // session_id in the built message.
                    onResult(out, sid, null)
                } catch (e: Exception) { onResult(null, null, "解析失败: ${e.message}") }
            }
        })
    }

    /** 发地址消息。成功回调非流式整段正文 + 服务端 session_id。 */
    fun sendAddressMessage(
        deviceId: String, message: String,
        onDone: (reply: String, sessionId: String?) -> Unit,
        onError: (String, Boolean) -> Unit,
    ): Call {
        // JSONObject escapes the text, so quotes or newlines in message stay valid JSON.
        val body = JSONObject().put("message", message).toString().toRequestBody(json)
        val req = base("/api/devices/$deviceId/chat").addHeader("Content-Type", "application/json")
            .post(body).build()
        // The Call is returned so the caller can cancel it.
        val call = sharedChat.newCall(req)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val msg = when {
                    // Cancellation also arrives here as an IOException, so it is checked first to
                    // keep a user cancel from being reported as a timeout or network error.
                    call.isCanceled() -> "已取消（这一轮没等到回复）"
                    // SocketTimeoutException extends InterruptedIOException, so socket timeouts
                    // and OkHttp's whole-call timeout both take this branch.
                    e is InterruptedIOException -> "等待超时（服务端可能仍在跑，稍后可下拉刷新）"
                    else -> e.message ?: "网络错误"
                }
                // The second argument marks the failure as safe to resend. It is true only when
                // the call was not cancelled and the error came from name resolution or
                // connecting, never for timeouts, which the message text above says may have
                // already reached the server.
                onError(msg, !call.isCanceled() && e.isRetryableTransportError())
            }
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val s = runCatching { r.body?.string() }.getOrNull()
                if (r.isSuccessful) {
                    try {
                        val o = JSONObject(s ?: "")
                        // A success body without a "message" object yields an empty reply rather
                        // than an error.
                        val reply = o.optJSONObject("message")?.optString("content") ?: ""
                        onDone(reply, o.str("session_id").ifBlank { null })
                    } catch (e: Exception) { onError("解析失败: ${e.message}", false) }
                } else onError(httpError(r.code, s), false)
            }
        })
        // Cancelling this Call triggers onFailure with the cancelled wording and a false retry
        // flag.
        return call
    }

    /** 寻址模式新开会话（/new 端点），title 非空时带上。 */
    fun newAddressSession(deviceId: String, title: String?, onResult: (SessionInfo?, String?) -> Unit) {
        // With no title the body is the empty object "{}".
        val body = JSONObject().apply { if (!title.isNullOrBlank()) put("title", title) }
            .toString().toRequestBody(json)
        val req = base("/api/devices/$deviceId/new").addHeader("Content-Type", "application/json")
            .post(body).build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(null, e.message ?: "网络错误")
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val s = runCatching { r.body?.string() }.getOrNull()
                // The "session" object rule from addressSession applies here too.
                if (!r.isSuccessful) { onResult(null, httpError(r.code, s)); return@use }
                val sess = runCatching { JSONObject(s ?: "").optJSONObject("session") }.getOrNull()
                if (sess == null) onResult(null, "解析失败：响应里没有 session")
                else onResult(parseSession(sess), null)
            }
        })
    }

    /** 寻址模式手动压缩（/compress 端点）。
     *  onResult: (统计, 错误)。 */
    fun compressAddressSession(
        deviceId: String,
        focusTopic: String?,
        onResult: (stats: CompressResult?, err: String?) -> Unit,
    ) {
        // focus_topic is sent only when non-blank, otherwise the body is "{}".
        val body = JSONObject().apply { if (!focusTopic.isNullOrBlank()) put("focus_topic", focusTopic) }
            .toString().toRequestBody(json)
        val req = base("/api/devices/$deviceId/compress").addHeader("Content-Type", "application/json")
            .post(body).build()
        // A cancelled compression reports a short cancelled text instead of the exception message.
        sharedCompress.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onResult(null, if (call.isCanceled()) "已取消" else (e.message ?: "网络错误"))
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val s = runCatching { r.body?.string() }.getOrNull()
                if (!r.isSuccessful) { onResult(null, httpError(r.code, s)); return@use }
                try {
                    val o = JSONObject(s ?: "")
                    // Every count missing from the response becomes -1. compressed_session_id and
                    // persisted become null when absent or JSON null, and compressed_session_id
                    // also becomes null when blank, so persisted carries three states.
                    onResult(CompressResult(
                        tokensBefore = o.optInt("tokens_before", -1),
                        tokensAfter = o.optInt("tokens_after", -1),
                        messagesBefore = o.optInt("messages_before", -1),
                        messagesAfter = o.optInt("messages_after", -1),
                        compressedSessionId = if (o.isNull("compressed_session_id")) null
                            else o.optString("compressed_session_id").takeIf { it.isNotBlank() },
                        persisted = if (o.isNull("persisted")) null else o.optBoolean("persisted"),
                    ), null)
                } catch (e: Exception) { onResult(null, "解析失败: ${e.message}") }
            }
        })
    }

    // ---- 会话列表 ----
    /** 拉最近的会话列表（最多 30 条）。 */
    fun listSessions(onResult: (List<SessionInfo>?, String?) -> Unit) {
        // The limit is fixed at 30 and the response has no paging flag.
        client.newCall(base("/api/sessions?limit=30").get().build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(null, e.message ?: "网络错误")
                }

                override fun onResponse(call: Call, response: Response) {
                    // use is inline, so the bare return inside it leaves onResponse after the
                    // response has been closed.
                    response.use { r ->
                        if (!r.isSuccessful) { onResult(null, "HTTP ${r.code}"); return }
                        try {
                            val arr = JSONObject(r.body!!.string()).getJSONArray("data")
                            // Keeps the server's order, and one bad entry makes the whole list
                            // fail to parse.
                            val list = (0 until arr.length()).map { i ->
                                parseSession(arr.getJSONObject(i))
                            }
                            onResult(list, null)
                        } catch (e: Exception) { onResult(null, "解析失败: ${e.message}") }
                    }
                }
            })
    }

    /** 创建普通会话，title 非空时带上。 */
    fun createSession(
        title: String? = null,
        onResult: (SessionInfo?, String?) -> Unit,
    ) {
        // title is added only when non-blank.
        val body = JSONObject().apply {
            if (!title.isNullOrBlank()) put("title", title)
        }.toString().toRequestBody(json)
        val request = base("/api/sessions").addHeader("Content-Type", "application/json")
            .post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onResult(null, e.message ?: "网络错误")

            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val payload = runCatching { r.body?.string() }.getOrNull()
                if (!r.isSuccessful) {
                    onResult(null, httpError(r.code, payload)); return@use
                }
                // optJSONObject gives null for a missing or non-object "session", and runCatching
                // covers a body that isn't JSON, so both yield the parse-failure message.
                val session = runCatching {
                    JSONObject(payload ?: "").optJSONObject("session")
                }.getOrNull()
                if (session == null) onResult(null, "解析失败：响应里没有 session")
                else onResult(parseSession(session), null)
            }
        })
    }

    /** 手动压缩一个普通会话。 */
    fun compressSession(
        sessionId: String,
        focusTopic: String?,
        onResult: (stats: CompressResult?, err: String?) -> Unit,
    ) {
        val body = JSONObject().apply {
            if (!focusTopic.isNullOrBlank()) put("focus_topic", focusTopic)
        }.toString().toRequestBody(json)
        // URLEncoder applies form encoding, so '/' becomes %2F and a space becomes '+'.
        val id = URLEncoder.encode(sessionId, "UTF-8")
        val request = base("/api/sessions/$id/compress")
            .addHeader("Content-Type", "application/json").post(body).build()
        // Compression uses the same dedicated client as compressAddressSession.
        sharedCompress.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onResult(null, if (call.isCanceled()) "已取消" else e.message ?: "网络错误")

            override fun onResponse(call: Call, response: Response) = response.use { r ->
                val payload = runCatching { r.body?.string() }.getOrNull()
                if (!r.isSuccessful) {
                    onResult(null, httpError(r.code, payload)); return@use
                }
                try {
                    val o = JSONObject(payload ?: "")
                    // The same -1 and null mapping as in compressAddressSession.
                    onResult(CompressResult(
                        tokensBefore = o.optInt("tokens_before", -1),
                        tokensAfter = o.optInt("tokens_after", -1),
                        messagesBefore = o.optInt("messages_before", -1),
                        messagesAfter = o.optInt("messages_after", -1),
                        compressedSessionId = if (o.isNull("compressed_session_id")) null
                            else o.optString("compressed_session_id").takeIf { it.isNotBlank() },
                        persisted = if (o.isNull("persisted")) null else o.optBoolean("persisted"),
                    ), null)
                } catch (e: Exception) { onResult(null, "解析失败: ${e.message}") }
            }
        })
    }

    // ---- 消息历史 ----
    // onResult: (消息列表, 可能还有更老的消息, 错误, 本页原始条数)。
    fun sessionMessages(
        sessionId: String,
        limit: Int = 30,
        offset: Int = 0,
        onResult: (messages: List<ChatMessage>?, hasMore: Boolean, err: String?, fetched: Int) -> Unit,
    ) {
        // sessionId is encoded here and again in compressSession, streamChat and sendMessage,
        // unlike deviceId in the address methods.
        val id = URLEncoder.encode(sessionId, "UTF-8")
        // order=latest：最新一页优先
        val path = "/api/sessions/$id/messages?limit=$limit&offset=$offset&order=latest"
        client.newCall(base(path).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onResult(null, false, e.message ?: "网络错误", 0)

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) { onResult(null, false, "HTTP ${r.code}", 0); return }
                    try {
                        // Errors here, like a missing "data" array or a null body, land in the
                        // catch below.
                        val arr = JSONObject(r.body!!.string()).getJSONArray("data")
                        val fetched = arr.length()
                        val out = ArrayList<ChatMessage>()
                        val seen = HashSet<Long>(arr.length() * 2)
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val c = o.opt("content")
                            if (c !is String || c.isBlank()) continue
                            if (isPlumbingMessage(c)) continue
                            // Ids missing from an entry collapse to -1 just as in addressMessages.
                            val mid = o.optLong("id", -1L)
                            if (!seen.add(mid)) continue  // 重复 id：跳过
                            out.add(
                                ChatMessage(
                                    id = mid,
                                    role = o.str("role"),
                                    content = c,
                                    toolName = o.str("tool_name").ifBlank { null },
                                ),
                            )
                        }
                        // hasMore：本页拉满了 limit 条才成立（未拉满说明见底了）
                        // fetched 为过滤前原始条数
                        onResult(out, fetched >= limit, null, fetched)
                    } catch (e: Exception) { onResult(null, false, "解析失败: ${e.message}", 0) }
                }
            }
        })
    }

    // ---- 发消息（流式）----
    // assistant.delta 逐段回调增量，assistant.completed 拿完整正文。
    /**
     * 发送一条消息到指定会话，流式回调。
     * @param onDelta 每段增量文本
     * @param onDone 结束，参数是完整 assistant 正文
     * @param onError 错误信息
     * @return Call，可 cancel()
     */
    fun streamChat(
        sessionId: String,
        message: String,
        onDelta: (String) -> Unit,
        onDone: (String) -> Unit,
        onError: (String) -> Unit,
        onActivity: () -> Unit = {},
    ): Call {
        // The session id is encoded before being placed in the stream path.
        val id = URLEncoder.encode(sessionId, "UTF-8")
        val body = JSONObject().put("message", message).toString().toRequestBody(json)
        val req = base("/api/sessions/$id/chat/stream")
            .addHeader("Content-Type", "application/json")
            .post(body).build()
        // Streaming runs on its own client, separate from the non-streaming chat client.
        val call = sharedStream.newCall(req)
        // 用 enqueue（OkHttp 后台线程收流），回调在 IO 线程——调用方自己切主线程更新 UI。
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e.message ?: "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) { onError("HTTP ${r.code}"); return }
                    // A response without a body ends the call with onError, and onDone is never
                    // called.
                    val source = r.body?.source() ?: run { onError("空响应"); return }
                    var finalText = ""
                    var eventName = ""
                    try {
                        // Reading blocks until the server closes the stream; the loop stops when
                        // no bytes remain.
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            // Fires for every line, blank separators included, so a caller can
                            // tell the stream is still alive even between deltas.
                            onActivity()
                            when {
                                // The event name stays set across data lines until a blank line
                                // clears it.
                                line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                                line.startsWith("data:") -> {
                                    val dataStr = line.removePrefix("data:").trim()
                                    // Empty data lines carry nothing to parse.
                                    if (dataStr.isEmpty()) continue
                                    // Data that is not a JSON object is skipped instead of failing
                                    // the stream.
                                    val obj = runCatching { JSONObject(dataStr) }.getOrNull() ?: continue
                                    when (eventName) {
                                        "assistant.delta" -> {
                                            val delta = obj.optString("delta")
                                            if (delta.isNotEmpty()) onDelta(delta)
                                        }
                                        "assistant.completed" -> {
                                            // Only stored; a later assistant.completed overwrites
                                            // it, and it is sent once the stream ends.
                                            finalText = obj.optString("content")
                                        }
                                        "error" -> {
                                            val msg = obj.optString("message").ifBlank { "服务端这一轮失败（无错误详情）" }
                                            onError(msg)
                                            // This return leaves onResponse, so onDone is not
                                            // called after an error event; use still closes the
                                            // response.
                                            return
                                        }
                                        // 其它事件忽略
                                    }
                                }
                                // A blank line ends one event, so a data line with no event: line
                                // before it matches no branch.
                                line.isEmpty() -> eventName = ""   // 空行=事件分隔
                            }
                        }
                        // Runs even when no assistant.completed arrived, passing "" while the
                        // deltas were already delivered.
                        onDone(finalText)
                    } catch (e: Exception) {
                        // Read errors, including the one raised when the caller cancels
                        // mid-stream, come out as onError.
                        onError(e.message ?: "读取失败")
                    }
                }
            }
        })
        return call
    }

    /** 发消息（非流式）。成功回调整段正文。@return Call。 */
    fun sendMessage(
        sessionId: String,
        message: String,
        onDone: (reply: String) -> Unit,
        onError: (String, Boolean) -> Unit,
    ): Call {
        val id = URLEncoder.encode(sessionId, "UTF-8")
        val body = JSONObject().put("message", message).toString().toRequestBody(json)
        // The same body shape as streamChat, aimed at the non-streaming chat path.
        val req = base("/api/sessions/$id/chat").addHeader("Content-Type", "application/json").post(body).build()
        // Shares the chat client with sendAddressMessage.
        val call = sharedChat.newCall(req)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val msg = when {
                    call.isCanceled() -> "已取消（这一轮没等到回复）"
                    e is InterruptedIOException -> "等待超时（服务端可能仍在跑，稍后可下拉刷新）"
                    else -> e.message ?: "网络错误"
                }
                // Same retry rule as sendAddressMessage: only resolution or connect failures that
                // were not cancelled.
                onError(msg, !call.isCanceled() && e.isRetryableTransportError())
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) {
                        // 非 2xx 时把正文前 160 字带进错误文案
                        val detail = runCatching { r.body?.string()?.trim() }.getOrNull()
                        // Example: status 502 with body "upstream down" gives "HTTP 502：upstream
                        // down"; this path uses the raw body, not httpError.
                        onError("HTTP ${r.code}" + if (detail.isNullOrEmpty()) "" else "：${detail.take(160)}", false)
                        return
                    }
                    try {
                        val obj = JSONObject(r.body!!.string())
                        val msg = obj.optJSONObject("message")
                        // A missing "message" object or content gives an empty reply.
                        onDone(msg?.optString("content") ?: "")
                    } catch (e: Exception) { onError("解析失败: ${e.message}", false) }
                }
            }
        })
        return call
    }

    /**
     * All three errors are raised while resolving the host or opening the connection.
     */
    private fun IOException.isRetryableTransportError(): Boolean =
        this is ConnectException ||
            this is UnknownHostException ||
            this is NoRouteToHostException

    /** 简单连通性测试：调 /api/sessions?limit=1 看能不能通。 */
    fun ping(onResult: (ok: Boolean, detail: String) -> Unit) {
        // Any HTTP answer counts as reachable, but ok is true only for 2xx; a 401, for example,
        // reports false with "HTTP 401".
        client.newCall(base("/api/sessions?limit=1").get().build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = onResult(false, e.message ?: "连接失败")
                override fun onResponse(call: Call, response: Response) {
                    response.use { r -> onResult(r.isSuccessful, "HTTP ${r.code}") }
                }
            })
    }

    /**
     * Constants for the transcription endpoint, used only by transcribe.
     */
    private companion object {
        // 托管 ASR（语音转文字）：POST 整段音频（audio/mp4），JSON 回 {text, ok, error}；
        // 不带会话鉴权头。onResult 回 (text, err)。
        // The hermes.asr.url system property points it elsewhere (e.g. a server on this machine).
        const val ASR_URL = "http://203.0.113.10:18642/asr/YOUR_ASR_PATH"
        /**
         * Used both as the Content-Type header and as the body's media type.
         */
        const val ASR_MIME = "audio/mp4"
    }

    /**
     * Reports (text, null) on success and (null, message) otherwise; like the other methods it
     * returns nothing to cancel with.
     */
    fun transcribe(audio: ByteArray, onResult: (String?, String?) -> Unit) {
        // The system property is read on every call, so setting it at runtime redirects the next
        // transcription. The request is built directly, without base(), so no Authorization header
        // is sent.
        val req = Request.Builder()
            .url(System.getProperty("hermes.asr.url") ?: ASR_URL)
            .addHeader("Content-Type", ASR_MIME)
            .post(audio.toRequestBody(ASR_MIME.toMediaType()))
            .build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports a short cancelled text instead of the exception
                // message.
                onResult(null, if (call.isCanceled()) "已取消" else (e.message ?: "网络错误"))
            }
            override fun onResponse(call: Call, response: Response) = response.use { r ->
                if (!r.isSuccessful) { onResult(null, "转写失败 HTTP ${r.code}"); return@use }
                try {
                    val o = JSONObject(r.body!!.string())
                    val text = o.optString("text", "").trim()
                    // Success needs both ok true and non-blank text; otherwise the server's error
                    // text is used, or a fixed ask-again prompt when it is blank.
                    if (o.optBoolean("ok", false) && text.isNotEmpty()) onResult(text, null)
                    else onResult(null, o.optString("error", "").ifBlank { "没听清，再说一次" })
                } catch (e: Exception) { onResult(null, "解析失败: ${e.message}") }
            }
        })
    }

}
