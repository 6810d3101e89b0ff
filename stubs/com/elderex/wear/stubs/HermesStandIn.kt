// STAND-IN: the Hermes agent server, which can't be had here. One small HTTP server (the JDK's
// HttpServer) on 127.0.0.1 that answers every endpoint HermesApi and FilesApi call: device address
// mode (session, messages, timeline, chat, new, compress), sessions (list, create, messages, chat,
// chat/stream as SSE, compress), the files list with downloads from a folder, and the ASR path.
// Sessions and messages live in memory with real ids. No LLM runs: the agent's answer is computed
// from the message, and "transcription" reads the audio bytes as UTF-8 text.
package com.elderex.wear.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class HermesStandIn(private val apiKey: String, private val filesDir: File? = null, port: Int = 0) {
    class Msg(val id: Long, val role: String, val content: String, val sessionId: String,
              val toolName: String? = null, val kind: String = "chat", val job: String? = null)
    class Session(val id: String, var title: String, val source: String) {
        val messages = ArrayList<Msg>()
        var lastActive = System.currentTimeMillis() / 1000.0
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = LinkedHashMap<String, Session>()
    private val devices = HashMap<String, String>()
    private var nextMsgId = 1L
    private var nextSessionNo = 1
    /** Path suffix → HTTP status for the next request whose path ends with it (chat/stream: an SSE error event). */
    val faults = ConcurrentHashMap<String, Int>()
    /** Milliseconds a chat answer waits before it is sent. */
    @Volatile var replyDelayMs = 0L
    /** Milliseconds a download waits after each 16 KiB. */
    @Volatile var chunkDelayMs = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val asrUrl: String get() = "$url/asr/stand-in"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { runCatching { send(ex, 500, err(it.toString())) }; ex.close() } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    // ---- state, also used by tests and the start command to play "another client" ----
    @Synchronized fun newSession(title: String?, source: String = "api"): Session =
        Session("sess_${nextSessionNo++}", title?.takeIf { it.isNotBlank() } ?: "新会话", source).also { sessions[it.id] = it }

    @Synchronized fun addMessage(s: Session, role: String, content: String, toolName: String? = null,
                                 kind: String = "chat", job: String? = null): Msg =
        Msg(nextMsgId++, role, content, s.id, toolName, kind, job).also { s.messages.add(it); s.lastActive = System.currentTimeMillis() / 1000.0 }

    @Synchronized fun deviceSession(deviceId: String): Session =
        devices[deviceId]?.let { sessions[it] } ?: newSession(null, "watch").also { devices[deviceId] = it.id }

    @Synchronized fun session(id: String): Session? = sessions[id]

    /** The agent's stand-in answer: it restates the message and counts its characters. */
    fun answer(message: String) = "收到：「${message.trim()}」（${message.trim().length} 字）"

    private fun tokens(ms: List<Msg>) = ms.sumOf { it.content.length / 4 + 1 }

    @Synchronized private fun compress(s: Session, focus: String?): JSONObject {
        val before = s.messages.toList()
        val keep = before.takeLast(2)
        if (before.size > keep.size) {
            s.messages.clear()
            val topic = if (focus.isNullOrBlank()) "" else "（重点：$focus）"
            s.messages.add(Msg(nextMsgId++, "assistant", "[CONTEXT COMPACTION] ${before.size - keep.size} 条较早的消息已摘要$topic", s.id))
            s.messages.addAll(keep)
        }
        return JSONObject().put("tokens_before", tokens(before)).put("tokens_after", tokens(s.messages))
            .put("messages_before", before.size).put("messages_after", s.messages.size)
            .put("compressed_session_id", s.id).put("persisted", true)
    }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex)
        faults.keys.firstOrNull { path.endsWith(it) }?.let { key ->
            val status = faults.remove(key)!!
            if (!path.endsWith("/chat/stream")) return send(ex, status, err("stand-in failure $status"))
            return sse(ex, listOf("error" to JSONObject().put("message", "stand-in failure $status")))
        }
        when {
            path.startsWith("/asr/") -> return asr(ex)
            path == LIST_PATH -> return send(ex, 200, listFiles())
            path.startsWith(FILES_PREFIX) -> return download(ex, URLDecoder.decode(path.removePrefix(FILES_PREFIX), "UTF-8"))
            !path.startsWith("/api/") -> return send(ex, 404, err("not found"))
            ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" -> return send(ex, 401, err("invalid API key"))
        }
        val parts = path.removePrefix("/api/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) else JSONObject()
        val get = ex.requestMethod == "GET"
        when {
            parts[0] == "devices" && parts.size == 3 -> device(ex, parts[1], parts[2], get, q, body)
            parts == listOf("sessions") && get -> {
                val list = synchronized(this) { sessions.values.sortedByDescending { it.lastActive }.take(q.int("limit", 30)) }
                send(ex, 200, JSONObject().put("data", JSONArray(list.map { sessionJson(it) })))
            }
            parts == listOf("sessions") -> send(ex, 200, JSONObject().put("session", sessionJson(newSession(body.optString("title")))))
            parts[0] == "sessions" && parts.size >= 3 -> {
                val s = session(parts[1]) ?: return send(ex, 404, err("session not found"))
                when (parts.drop(2).joinToString("/")) {
                    "messages" -> send(ex, 200, page(s, q))
                    "chat" -> send(ex, 200, chat(s, body.optString("message")))
                    "chat/stream" -> {
                        val reply = chat(s, body.optString("message")).getJSONObject("message").getString("content")
                        sse(ex, reply.chunked(4).map { "assistant.delta" to JSONObject().put("delta", it) } +
                            ("assistant.completed" to JSONObject().put("content", reply)))
                    }
                    "compress" -> send(ex, 200, compress(s, body.optString("focus_topic")))
                    else -> send(ex, 404, err("not found"))
                }
            }
            else -> send(ex, 404, err("not found"))
        }
    }

    private fun device(ex: HttpExchange, deviceId: String, op: String, get: Boolean, q: Map<String, String>, body: JSONObject) {
        val s = deviceSession(deviceId)
        when (op) {
            "session" -> send(ex, 200, JSONObject().put("session", sessionJson(s)))
            "messages" -> send(ex, 200, page(s, q))
            "timeline" -> {
                val since = q["since"]?.toLongOrNull() ?: 0L
                val entries = synchronized(this) { s.messages.filter { it.id > since }.takeLast(q.int("limit", 50)) }
                send(ex, 200, JSONObject().put("session_id", s.id).put("entries", JSONArray(entries.map { msgJson(it).put("message_id", it.id) })))
            }
            "chat" -> if (get) send(ex, 405, err("POST only")) else send(ex, 200, chat(s, body.optString("message")))
            "new" -> synchronized(this) {
                val n = newSession(body.optString("title"), "watch")
                devices[deviceId] = n.id
                send(ex, 200, JSONObject().put("session", sessionJson(n)))
            }
            "compress" -> send(ex, 200, compress(s, body.optString("focus_topic")))
            else -> send(ex, 404, err("not found"))
        }
    }

    private fun chat(s: Session, message: String): JSONObject {
        addMessage(s, "user", message)
        if (replyDelayMs > 0) Thread.sleep(replyDelayMs)
        val reply = addMessage(s, "assistant", answer(message))
        return JSONObject().put("message", msgJson(reply)).put("session_id", s.id)
    }

    /** order=latest: the newest first, from offset; otherwise the oldest first. */
    private fun page(s: Session, q: Map<String, String>): JSONObject = synchronized(this) {
        val all = if (q["order"] == "latest") s.messages.reversed() else s.messages.toList()
        JSONObject().put("data", JSONArray(all.drop(q.int("offset", 0)).take(q.int("limit", 30)).map { msgJson(it) }))
    }

    private fun asr(ex: HttpExchange) {
        val audio = ex.requestBody.readBytes()
        if (audio.isEmpty()) return send(ex, 200, JSONObject().put("ok", false).put("text", "").put("error", "空音频"))
        val text = audio.toString(Charsets.UTF_8).filter { it >= ' ' && it != '\uFFFD' }.trim()
        send(ex, 200, JSONObject().put("ok", text.isNotEmpty()).put("text", text).put("error", ""))
    }

    private fun listFiles(): JSONObject {
        val root = filesDir ?: return JSONObject().put("files", JSONArray())
        val files = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { f ->
            val rel = f.relativeTo(root).invariantSeparatorsPath.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
            JSONObject().put("name", f.name).put("size", f.length()).put("mtime", f.lastModified() / 1000).put("url", "$url$FILES_PREFIX$rel")
        }
        return JSONObject().put("files", JSONArray(files.toList()))
    }

    private fun download(ex: HttpExchange, rel: String) {
        val root = filesDir?.canonicalFile ?: return send(ex, 404, err("not found"))
        val f = root.resolve(rel).canonicalFile
        if (!f.isFile || !f.path.startsWith(root.path)) return send(ex, 404, err("not found"))
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out ->
            f.inputStream().use { ins ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    out.flush()
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                }
            }
        }
    }

    private fun sse(ex: HttpExchange, events: List<Pair<String, JSONObject>>) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            for ((name, data) in events) {
                out.write("event: $name\ndata: $data\n\n".toByteArray())
                out.flush()
            }
        }
    }

    private fun sessionJson(s: Session) = synchronized(this) {
        JSONObject().put("id", s.id).put("title", s.title).put("source", s.source).put("last_active", s.lastActive)
            .put("message_count", s.messages.size).put("preview", s.messages.lastOrNull()?.content?.take(40) ?: "")
    }

    private fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("role", m.role).put("content", m.content)
        .put("tool_name", m.toolName ?: JSONObject.NULL).put("kind", m.kind).put("job", m.job ?: JSONObject.NULL).put("session_id", m.sessionId)

    private fun err(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun Map<String, String>.int(key: String, default: Int) = this[key]?.toIntOrNull() ?: default

    companion object {
        const val LIST_PATH = "/apks/x7k2m9/list.json"
        const val FILES_PREFIX = "/apks/x7k2m9/"
    }
}
