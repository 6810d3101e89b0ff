/*
 * Checks the settings screen, the session list and the routes between screens. saveAndTest fills
 * the first two editable fields, address then key, and taps 保存并测试 (save and test). NavigationTest
 * seeds the titled device session and a second session from "telegram". It checks that saved
 * settings take effect, that a card opens a chat bound to its own session, and that back returns
 * to the list. FirstRunTest clears the stored key before launch and expects settings to open
 * first.
 */
package com.elderex.wear

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.elderex.wear.data.Prefs
import com.elderex.wear.stubs.HermesStandIn
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fills the settings' address and key fields and taps "保存并测试". */
private fun AppTestBase.saveAndTest(address: String, key: String) {
    // The order of the fields matters: index 0 is the address and index 1 is the key.
    ui.onAllNodes(hasSetTextAction())[0].performTextReplacement(address)
    ui.onAllNodes(hasSetTextAction())[1].performTextReplacement(key)
    ui.onNodeWithText("保存并测试").performClick()
}

/** Jobs 6 and 9: settings, the session list, and the routes between the screens. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTestBase() {
    /**
     * Set in beforeLaunch, so it is ready before any test body runs.
     */
    private lateinit var trip: HermesStandIn.Session

    override fun beforeLaunch() {
        super.beforeLaunch()
        server.deviceSession(Prefs.DEFAULT_DEVICE_ID).title = "手表会话"
        trip = server.newSession("旅行计划", "telegram")
        server.addMessage(trip, "user", "去哪儿")
        server.addMessage(trip, "assistant", "去海边")
    }

    @Test
    fun settingsSavesTheServerAndTestsIt() {
        waitText("手表会话")
        ui.onNodeWithContentDescription("菜单").performClick()
        waitText("设置")
        // Settings first shows the URL and key that are currently saved.
        waitText(server.url)
        waitText(KEY)
        // The address is given with no scheme and with a trailing slash. The saved value is
        // expected to equal server.url.
        saveAndTest(server.url.removePrefix("http://") + "/", KEY)
        waitText("连接成功（HTTP 200）")
        assertEquals(server.url, prefs.serverUrl)
        saveAndTest(server.url, "wrong-key")
        waitText("失败：HTTP 401")
        // A key that fails the test is still saved.
        assertEquals("wrong-key", prefs.apiKey)
        val closed = ServerSocket(0).use { it.localPort }
        saveAndTest("127.0.0.1:$closed", KEY)
        waitText("失败：Failed to connect", substring = true)
        // 返回 goes back, and the chat then uses the address just saved.
        ui.onNodeWithText("返回").performClick()
        // Back on the chat, the error names the closed port that was just saved, which shows the
        // chat uses the new address.
        waitText("Failed to connect to /127.0.0.1:$closed")
    }

    @Test
    fun theSessionListOpensAChatAndComesBack() {
        waitText("手表会话")
        ui.onNodeWithContentDescription("返回").performClick()
        // Two sessions: the device session and "旅行计划".
        waitText("2 个会话 · 下拉刷新")
        waitText("telegram · 2 条 · 刚刚")
        waitText("T")
        ui.onNodeWithText("旅行计划").performClick()
        // The card's chat runs on that session: its messages, its answer, its compress.
        waitText("去海边")
        waitText("2 条消息")
        type("带泳衣吗")
        ui.onNodeWithContentDescription("发送").performClick()
        waitText(server.answer("带泳衣吗"))
        type("/compress 海边")
        ui.onNodeWithContentDescription("发送").performClick()
        // 2 seeded rows plus one turn make 4, and compression leaves 3.
        waitText("消息 4 → 3 条", substring = true)
        assertEquals(3, trip.messages.size)
        // The device session gets no rows, so the send and the compress went to the trip session
        // only.
        assertEquals(0, server.deviceSession(Prefs.DEFAULT_DEVICE_ID).messages.size)
        waitText("旅行计划")
        ui.onNodeWithContentDescription("返回").performClick()
        waitText("telegram · 3 条 · 刚刚")
        // Pull to refresh; a failing server shows its error.
        server.faults["/api/sessions"] = 500
        ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitText("HTTP 500")
        // Files and settings from its top bar.
        ui.onNodeWithText("会话").performClick()
        waitText("文件")
        ui.onNodeWithContentDescription("返回").performClick()
        ui.onNodeWithContentDescription("菜单").performClick()
        waitText("设置")
    }

    @Test
    fun normalizeCompletesAndFallsBack() {
        // A blank value gives DEFAULT_URL.
        assertEquals(Prefs.DEFAULT_URL, Prefs.normalize("  "))
        assertEquals("http://10.0.0.2:8642", Prefs.normalize(" 10.0.0.2:8642/ "))
        // "https" is kept, and repeated trailing slashes are removed.
        assertEquals("https://h.example", Prefs.normalize("https://h.example//"))
        // This exact address is expected to be replaced by DEFAULT_URL.
        assertEquals(Prefs.DEFAULT_URL, Prefs.normalize("http://203.0.113.7:46094"))
    }
}

/** First run: with no API key stored, settings open over the chat; once a key is saved, back shows the chat. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest : AppTestBase() {
    override fun beforeLaunch() {
        super.beforeLaunch()
        // The setup rule has already stored the key, so it is removed here. commit() writes
        // synchronously, before the activity reads the preferences.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hermes_wear", 0).edit().remove("api_key").commit()
        server.addMessage(server.deviceSession(Prefs.DEFAULT_DEVICE_ID), "assistant", "欢迎")
    }

    @Test
    fun noKeyOpensSettingsFirst() {
        // With no key stored, the "API Key" field of settings appears before the chat.
        waitText("API Key")
        saveAndTest(server.url, KEY)
        waitText("连接成功（HTTP 200）")
        ui.onNodeWithText("返回").performClick()
        waitText("欢迎")
    }
}
