package com.elderex.wear.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.elderex.wear.data.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the chat's sending rests on: the outbox's results and retries, and the timeline merge. */
class OutboxRulesTest {
    private val outbox = DeviceOutbox()
    private val messages = mutableStateListOf<ChatMessage>()
    private val status = mutableStateOf<String?>(null)
    private val nextId = mutableStateOf(-2L)
    private val count = mutableStateOf(0)
    private val sessions = ArrayList<String?>()

    /** One item in flight under generation 1, as the pump leaves it. */
    private fun sending(id: Long = -1L) {
        outbox.outbox[id] = OutItem(id, "hi", OutState.SENDING)
        outbox.queue.add(id)
        outbox.inFlight = id
        outbox.liveGen = 1
    }

    @Test
    fun aReplyMarksItDoneAndAddsTheAnswer() {
        sending()
        onSendOk(outbox, { sessions += it }, { true }, messages, nextId, count, status, -1L, 1, "answer", "s1")
        assertEquals(OutState.DONE, outbox.outbox[-1L]!!.state)
        assertEquals(null, outbox.inFlight)
        assertEquals(listOf(ChatMessage(-2L, "assistant", "answer")), messages.toList())
        assertEquals(listOf<String?>("s1"), sessions)
        // A second callback, or one from an older generation, changes nothing.
        onSendOk(outbox, { sessions += it }, { true }, messages, nextId, count, status, -1L, 1, "again", "s1")
        assertEquals(1, messages.size)
        // An empty reply adds no card but says so.
        sending(-5L)
        onSendOk(outbox, { }, { true }, messages, nextId, count, status, -5L, 1, "", null)
        assertEquals("这一轮没有内容返回", status.value)
    }

    @Test
    fun aNetworkErrorRequeuesOnceThenFailsAndRetryRequeues() {
        sending()
        onSendFail(outbox, { true }, status, -1L, 1, "connect failed", true)
        assertEquals(OutState.QUEUED, outbox.outbox[-1L]!!.state)
        assertTrue(outbox.outbox[-1L]!!.retried)
        sending()
        outbox.outbox[-1L] = outbox.outbox[-1L]!!.copy(retried = true)
        onSendFail(outbox, { true }, status, -1L, 1, "connect failed", true)
        assertEquals(OutState.FAILED, outbox.outbox[-1L]!!.state)
        assertEquals("connect failed", status.value)
        // A stale generation is ignored.
        sending(-3L)
        onSendFail(outbox, { true }, status, -3L, 7, "late", false)
        assertEquals(OutState.SENDING, outbox.outbox[-3L]!!.state)
    }

    @Test
    fun mergeReplacesPlaceholdersWithNewerServerCopies() {
        messages.addAll(listOf(ChatMessage(5, "user", "a"), ChatMessage(-1, "user", "hi"), ChatMessage(-2, "user", "later")))
        assertTrue(messages.mergeTimeline(listOf(ChatMessage(5, "user", "a"), ChatMessage(6, "user", "hi"))))
        assertEquals(listOf(5L, 6L, -2L), messages.map { it.id })
        assertFalse(messages.mergeTimeline(listOf(ChatMessage(5, "user", "a"), ChatMessage(6, "user", "hi"))))
        // An older identical server row does not take a fresh placeholder's place.
        messages.clear()
        messages.addAll(listOf(ChatMessage(9, "user", "x"), ChatMessage(-1, "user", "hi")))
        messages.mergeTimeline(listOf(ChatMessage(4, "user", "hi"), ChatMessage(9, "user", "x")))
        assertEquals(listOf(4L, 9L, -1L), messages.map { it.id })
    }
}
