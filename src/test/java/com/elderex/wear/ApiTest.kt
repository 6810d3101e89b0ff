/*
 * Calls HermesApi and FilesApi directly against a HermesStandIn server that serves files from a
 * temporary directory, and against a bare JDK HttpServer for one hand-written timeline payload.
 * Every API call reports through a callback, so await blocks on a latch until the callback runs.
 * closedUrl supplies an address that refuses connections, for the failure cases. The tests check
 * paging order and filtering, error text and retry flags, the order of stream events, and the
 * rules for file listing and download.
 */
package com.elderex.wear

import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.FilesApi
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.RemoteFile
import com.elderex.wear.stubs.HermesStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: HermesApi's calls that no screen makes, its parsers and errors; FilesApi's rules. */
class ApiTest {
    /**
     * This temporary directory is the server's file root, so the file test's writes into it show
     * up as remote files.
     */
    private val files = Files.createTempDirectory("hermes-api").toFile()
    /**
     * The server accepts key "k", which api also uses. Clients built with "bad" are expected to
     * get HTTP 401 or "invalid API key".
     */
    private val server = HermesStandIn("k", files).start()
    private val api = HermesApi(server.url, "k")

    /**
     * Stopping after each test frees the server's port.
     */
    @After
    fun stop() = server.stop()

    /** Runs an async call and hands back what its callback got. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The count is 1, so only the first callback releases the waiting thread. out is written
        // before countDown, and the latch makes that write visible after await returns.
        val latch = CountDownLatch(1)
        var out: T? = null
        call { out = it; latch.countDown() }
        // A call that never answers fails here with "no answer" after 10 s instead of hanging the
        // run.
        assertTrue("no answer", latch.await(10, TimeUnit.SECONDS))
        // The cast cannot be checked because T is erased. A callback that delivered null comes
        // back as null.
        @Suppress("UNCHECKED_CAST") return out as T
    }

    /**
     * Binds an ephemeral port, reads its number and closes the socket at once, so later
     * connections to that port are refused.
     */
    private fun closedUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test
    fun addressMessagesPagesNewestFirstAndDropsPlumbing() {
        val s = server.deviceSession("w1")
        (1..4).forEach { server.addMessage(s, "user", "m$it") }
        server.addMessage(s, "assistant", "[CONTEXT COMPACTION] 摘要")
        server.addMessage(s, "tool", "结果", toolName = "terminal")
        // At page size 3 and offset 0 the test expects only "结果" and "m4", newest first. The
        // compaction row is dropped from the list, yet the fourth value still counts 3 rows
        // consumed, so the next page starts at offset 3.
        val first = await<List<Any?>> { cb -> api.addressMessages("w1", 3, 0) { m, more, err, n -> cb(listOf(m, more, err, n)) } }
        assertEquals(listOf("结果", "m4"), (first[0] as List<ChatMessage>).map { it.content })
        assertEquals("terminal", (first[0] as List<ChatMessage>)[0].toolName)
        assertEquals(listOf(true, null, 3), first.drop(1))
        val last = await<List<Any?>> { cb -> api.addressMessages("w1", 3, 3) { m, more, err, n -> cb(listOf(m, more, err, n)) } }
        assertEquals(listOf("m3", "m2", "m1"), (last[0] as List<ChatMessage>).map { it.content })
        // Offset 6 is past the end: the test expects an empty list, more = false, no error and 0
        // rows consumed.
        val end = await<List<Any?>> { cb -> api.addressMessages("w1", 3, 6) { m, more, err, n -> cb(listOf(m, more, err, n)) } }
        assertEquals(listOf(emptyList<ChatMessage>(), false, null, 0), end)
    }

    @Test
    fun sessionsCanBeCreatedReadAndCompressed() {
        val created = await<Pair<Any?, String?>> { cb -> api.createSession("旅行") { s, e -> cb(s to e) } }.first as com.elderex.wear.data.SessionInfo
        assertEquals("旅行", created.title)
        // Each send adds a question and its answer, so three sends leave 6 rows.
        repeat(3) { i -> await<String> { cb -> api.sendMessage(created.id, "问题 $i", { cb(it) }, { e, _ -> cb("ERR $e") }) } }
        val page = await<List<ChatMessage>?> { cb -> api.sessionMessages(created.id, 30, 0) { m, _, _, _ -> cb(m) } }!!
        assertEquals(6, page.size)
        // Newest first: row 0 is the answer to the last question, "问题 2".
        assertEquals(server.answer("问题 2"), page[0].content)
        val stats = await<Any?> { cb -> api.compressSession(created.id, "行程") { r, e -> cb(r ?: e) } } as com.elderex.wear.data.CompressResult
        // The test expects compression to report 6 rows before and 3 after, and a fresh read
        // afterwards to return 2 rows.
        assertEquals(listOf(6, 3), listOf(stats.messagesBefore, stats.messagesAfter))
        assertEquals(true, stats.persisted)
        val after = await<List<ChatMessage>?> { cb -> api.sessionMessages(created.id, 30, 0) { m, _, _, _ -> cb(m) } }!!
        assertEquals(2, after.size)
    }

    @Test
    fun streamChatDeliversDeltasThenTheWholeReply() {
        val id = server.newSession("s").id
        val deltas = StringBuilder()
        val done = await<String> { cb -> api.streamChat(id, "讲个笑话", { deltas.append(it) }, { cb(it) }, { cb("ERR $it") }) }
        assertEquals(server.answer("讲个笑话"), done)
        // Concatenating every delta must give exactly the text that the completion callback
        // receives.
        assertEquals(done, deltas.toString())
        server.faults["/chat/stream"] = 500
        // An error event ends the turn: no empty reply follows it.
        val calls = LinkedBlockingQueue<String>()
        api.streamChat(id, "x", {}, { calls.put("done $it") }, { calls.put("ERR $it") })
        assertEquals("ERR stand-in failure 500", calls.poll(10, TimeUnit.SECONDS))
        // Within 500 ms after the error, no completion call may follow it.
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS))
        server.replyDelayMs = 2_000
        // The 2 s reply delay keeps the stream open, so cancel() runs while it is in flight. The
        // test expects the error callback, not completion.
        val cancelled = await<String> { cb -> api.streamChat(id, "慢", {}, { cb("done") }, { cb("ERR $it") }).cancel() }
        assertTrue(cancelled, cancelled.startsWith("ERR"))
    }

    @Test
    fun sendErrorsAreRetryableOnlyWhenNothingWasSent() {
        val id = server.newSession("s").id
        assertEquals(server.answer("你好"), await<String> { cb -> api.sendMessage(id, "你好", { cb(it) }, { e, _ -> cb("ERR $e") }) })
        // The request never reached a server, so the retryable flag is expected to be true.
        val down = await<Pair<String, Boolean>> { cb -> HermesApi(closedUrl(), "k").sendMessage(id, "x", { }, { e, r -> cb(e to r) }) }
        assertTrue(down.second)
        server.faults["/chat"] = 500
        val failed = await<Pair<String, Boolean>> { cb -> api.sendMessage(id, "x", { }, { e, r -> cb(e to r) }) }
        // After an HTTP 500 the flag is false, and in chat mode the error is "HTTP 500：" followed
        // by the raw body.
        assertEquals("HTTP 500：{\"error\":{\"message\":\"stand-in failure 500\"}}" to false, failed)
        // Address mode reads the server's own message out of the error body.
        server.faults["/devices/w1/chat"] = 500
        val addr = await<Pair<String, Boolean>> { cb -> api.sendAddressMessage("w1", "x", { _, _ -> }, { e, r -> cb(e to r) }) }
        assertEquals("stand-in failure 500" to false, addr)
    }

    @Test
    fun pingAndKeyErrors() {
        // ping reports success together with "HTTP <status>".
        assertEquals(true to "HTTP 200", await<Pair<Boolean, String>> { cb -> api.ping { ok, d -> cb(ok to d) } })
        assertEquals(false to "HTTP 401", await<Pair<Boolean, String>> { cb -> HermesApi(server.url, "bad").ping { ok, d -> cb(ok to d) } })
        val down = await<Pair<Boolean, String>> { cb -> HermesApi(closedUrl(), "k").ping { ok, d -> cb(ok to d) } }
        assertFalse(down.first)
        // A refused connection is expected to produce text starting with "Failed to connect".
        assertTrue(down.second, down.second.startsWith("Failed to connect"))
        assertEquals("invalid API key", await<String?> { cb -> HermesApi(server.url, "bad").addressSession("w1") { _, e -> cb(e) } })
    }

    /** The timeline parser: ids from message_id or id (hashed when not numeric), duplicates and blanks dropped. */
    @Test
    fun timelineParsingDeduplicates() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler returns the same body for any path. Entries: message_id "7" and id 7
        // collide, so "dup" is dropped. "job-x" is not numeric. id 8 has only whitespace. The
        // background-process notice is expected to be dropped as well.
        http.createContext("/") { ex ->
            val body = """{"session_id":"s9","entries":[{"message_id":"7","role":"user","content":"a"},{"id":7,"role":"user","content":"dup"},
                {"id":"job-x","role":"assistant","content":"b","kind":"cron","job":"早报","session_id":"s8"},{"id":8,"content":"  "},
                {"id":9,"content":"[IMPORTANT: Background process done"}]}""".toByteArray()
            // The exact byte length is sent before the body is written.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val (list, sid) = await<Pair<List<ChatMessage>?, String?>> { cb ->
                HermesApi("http://127.0.0.1:${http.address.port}", "k").deviceTimeline("w") { m, s, _ -> cb(m to s) }
            }
            assertEquals("s9", sid)
            assertEquals(listOf("a", "b"), list!!.map { it.content })
            assertEquals(7L, list[0].id)
            // The expected id is the string's hashCode with everything but the low 31 bits masked
            // off, so a negative hash still gives a non-negative id.
            assertEquals(("job-x".hashCode().toLong() and 0x7fffffff), list[1].id)
            assertEquals(listOf("cron", "早报", "s8"), listOf(list[1].kind, list[1].job, list[1].sessionId))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun filesListDeduplicatesNewestFirstAndDownloadsCancel() {
        // a.txt gets an earlier modification time than b.apk. A second a.txt in z/ holds "second".
        File(files, "a.txt").apply { writeText("first"); setLastModified(1_000_000_000_000) }
        File(files, "b.apk").apply { writeText("apk"); setLastModified(1_700_000_000_000) }
        File(files, "z").mkdirs()
        File(files, "z/a.txt").writeText("second")
        val list = await<List<RemoteFile>?> { cb -> FilesApi(server.url).listFiles { l, _ -> cb(l) } }!!
        // The two a.txt files are expected to collapse into one entry, listed after b.apk. A size
        // of 5, the length of "first", shows that the top-level copy is kept.
        assertEquals(listOf("b.apk", "a.txt"), list.map { it.name })
        assertEquals(5L, list[1].size)
        val dest = File(files, "out.part")
        // A download returns true with no error and leaves the kept file's text in dest.
        assertEquals(true to null, await<Pair<Boolean, String?>> { cb -> FilesApi(server.url).download(list[1].url, dest, { _, _ -> }) { ok, e -> cb(ok to e) } })
        assertEquals("first", dest.readText())
        File(files, "big.bin").writeBytes(ByteArray(200_000))
        // 200 000 bytes with a 300 ms delay per chunk keep the transfer running, so cancel() lands
        // mid-transfer.
        server.chunkDelayMs = 300
        val big = "${server.url}${HermesStandIn.FILES_PREFIX}big.bin"
        val res = await<Pair<Boolean, String?>> { cb -> FilesApi(server.url).download(big, dest, { _, _ -> }) { ok, e -> cb(ok to e) }.cancel() }
        assertEquals(false to "已取消", res)
        // After a cancel the test expects the "已取消" result and the partial file removed.
        assertFalse(dest.exists())
        assertNull(await<List<RemoteFile>?> { cb -> FilesApi(closedUrl()).listFiles { l, _ -> cb(l) } })
    }
}
