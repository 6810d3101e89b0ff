/*
 * Drives MainActivity's chat screen against the default device session, seeded with six rows: a
 * user line, a Markdown-heavy reply, a tool row, a scheduled (cron) row, an interruption notice
 * and a 320-character message. send types into the EditText, taps 发送 (send) and advances the main
 * clock, because coroutines queued on the test dispatcher run only when virtual time moves.
 * Polling is reached by advancing 9 s of virtual time. ConnectTest starts with nothing listening
 * on the saved port and then starts a server on that same port to check the retry button.
 */
package com.elderex.wear

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.elderex.wear.data.Prefs
import com.elderex.wear.stubs.HermesStandIn
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1–4: connect, read, send, local commands; MainActivity against the Hermes stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestBase() {
    /**
     * The getter looks the session up again on each use, so rows added after a /new go to whatever
     * the server now holds for the device id.
     */
    private val session get() = server.deviceSession(Prefs.DEFAULT_DEVICE_ID)

    override fun beforeLaunch() {
        // super comes first so the server is running and the URL is saved before the rows are
        // seeded.
        super.beforeLaunch()
        session.title = "手表会话"
        server.addMessage(session, "user", "早上好")
        // Headings, bold and code marks, bullet and numbered lists, a quote, a table and a rule.
        // The expected renderings are listed in readsTheTimelineAsCards.
        server.addMessage(session, "assistant", "**加粗**和`代码`\n# 标题\n- 一项\n1. 第一\n> 引文\n| 甲 | 乙 |\n|---|---|\n| 1 | 2 |\n---")
        server.addMessage(session, "tool", "ls 输出", toolName = "terminal")
        server.addMessage(session, "assistant", "天气晴", kind = "cron", job = "早报")
        server.addMessage(session, "assistant", "Operation interrupted by user")
        server.addMessage(session, "assistant", "长".repeat(320))
    }

    private fun send(text: String) {
        type(text)
        ui.onNodeWithContentDescription("发送").performClick()
        // 500 ms of virtual time lets the queued send coroutine start.
        ui.mainClock.advanceTimeBy(500)
    }

    @Test
    fun readsTheTimelineAsCards() {
        waitText("手表会话")
        waitText("早上好")
        // Role labels: "你" (you) for the user, "Hermes" for the assistant, "Hermes · terminal" for
        // the tool row, and "定时 · 早报" for the cron row with its job name.
        listOf("你", "Hermes", "Hermes · terminal", "定时 · 早报").forEach { waitText(it) }
        // Markdown: markers gone, blocks drawn.
        listOf("加粗和代码", "标题", "• 一项", "1. 第一", "引文", "甲  乙\n1  2", "──────────").forEach { waitText(it) }
        waitText("（这一轮在服务端被中断，没有留下回复）")
        // A long message is collapsed and a tap expands and collapses it.
        val more = waitText("▾ 展开全文（320 字）")
        more.performClick()
        waitText("▴ 收起").performClick()
        waitText("▾ 展开全文（320 字）")
    }

    @Test
    fun pollingMergesWhatAnotherClientAdded() {
        waitText("早上好")
        server.addMessage(session, "assistant", "来自另一台设备")
        // The test expects 9 s of virtual time to be enough for a poll to fetch and merge the new
        // row.
        ui.mainClock.advanceTimeBy(9_000)
        waitText("来自另一台设备")
    }

    @Test
    fun pullPastTheEndReloadsABiggerPage() {
        // 6 seeded rows plus 60 make 66.
        repeat(60) { server.addMessage(session, "user", "旧消息 $it") }
        // The first page holds the newest 50 of 66; a pull past the end asks for 90.
        waitText("50 条消息")
        // Swipe up until the list overscrolls at its end and starts the reload.
        for (i in 0 until 8) {
            // Each pass swipes the list's full height in 100 ms, for up to 8 passes, and stops
            // once the "50 条消息" count is gone.
            ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp(bottom, top, durationMillis = 100) }
            if (ui.onAllNodes(hasText("50 条消息")).fetchSemanticsNodes().isEmpty()) break
        }
        waitText("66 条消息")
    }

    @Test
    fun sendsQueuedMessagesInOrderAndMergesTheServersCopies() {
        waitText("早上好")
        // A 2 s reply delay keeps the first send in flight, so the second one waits in the queue.
        server.replyDelayMs = 2_000
        send("")
        // Empty input sends nothing: the server still holds 6 rows.
        assertEquals(6, session.messages.size)
        send("第一条")
        send("第二条")
        waitText("回复中…（1 条排队）")
        waitText("排队中…")
        waitText(server.answer("第一条"))
        waitText("已完成")
        waitText(server.answer("第二条"))
        // The server receives the two turns in the order they were sent.
        assertEquals(listOf("第一条", server.answer("第一条"), "第二条", server.answer("第二条")), session.messages.takeLast(4).map { it.content })
        // A poll replaces the local placeholders with the server's rows, without duplicates: 6 + 4.
        ui.mainClock.advanceTimeBy(9_000)
        // "已完成" (done) belongs to a local placeholder, so it disappears once the poll's rows
        // replace it.
        waitGone("已完成")
        waitText("10 条消息")
    }

    @Test
    fun stopCancelsTheRunningReply() {
        waitText("早上好")
        // A 5 s delay makes sure 停止 (stop) is tapped before any reply arrives.
        server.replyDelayMs = 5_000
        send("慢一点")
        ui.onNodeWithContentDescription("停止").performClick()
        waitText("发送失败：已取消（这一轮没等到回复），点这里重发")
    }

    @Test
    fun aFailedSendShowsItsErrorAndATapResendsIt() {
        waitText("早上好")
        server.faults["/chat"] = 500
        send("再试一次")
        // The error text is taken from the server's body, and tapping the failed card sends the
        // message again, which succeeds.
        waitText("发送失败：stand-in failure 500，点这里重发").performClick()
        waitText(server.answer("再试一次"))
    }

    @Test
    fun newAndCompressRunOnTheServer() {
        waitText("早上好")
        send("/new 周末计划")
        waitText("已新建会话「周末计划」")
        waitText("周末计划")
        // After /new, the earlier rows are no longer on screen.
        waitGone("早上好")
        // Other slash words are no local command: they go out as text.
        send("/天气 北京")
        waitText(server.answer("/天气 北京"))
        // The 2 rows from the /天气 turn plus these 4 give the 6 that the compress result reports.
        repeat(4) { server.addMessage(server.deviceSession(Prefs.DEFAULT_DEVICE_ID), "user", "补充 $it") }
        send("/compress 行程")
        waitText("已压缩：", substring = true)
        waitText("消息 6 → 3 条", substring = true)
    }

    @Test
    fun aCommandIsRefusedWhileMessagesAreQueued() {
        waitText("早上好")
        // A 1.5 s delay keeps "先发这条" in flight while /new is typed.
        server.replyDelayMs = 1_500
        send("先发这条")
        send("/new 不该建")
        waitText(server.answer("先发这条"))
        waitText("还有消息没发完（回复中/排队），等清空再用 new / compress")
        // The id is unchanged, which shows that /new created no session.
        assertEquals("sess_1", session.id)
    }
}

/** Job 1 with the server down first: the error and a retry that reaches the chat. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTestBase() {
    /**
     * The port is picked and released at once, so the first connect is refused.
     */
    private val port = ServerSocket(0).use { it.localPort }

    override fun beforeLaunch() {
        // super is not called: the server is never started, and the saved address has no scheme.
        prefs.serverUrl = "127.0.0.1:$port"
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndRetryConnects() {
        waitText("连不上服务器")
        waitText("Failed to connect", substring = true)
        // A second server on the same port makes the saved address reachable without changing any
        // setting.
        val late = HermesStandIn(KEY, filesDir, port).start()
        try {
            late.deviceSession(Prefs.DEFAULT_DEVICE_ID).title = "重连成功"
            ui.onNodeWithText("重试").performClick()
            waitText("重连成功")
        } finally {
            late.stop()
        }
    }
}
