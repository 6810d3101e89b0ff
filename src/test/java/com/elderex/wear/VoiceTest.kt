/*
 * Drives the mic button through a Robolectric run of the app. With RECORD_AUDIO granted, record()
 * hands ShadowMicrophone the bytes to "record", then taps the mic once to start and once to stop.
 * The ASR endpoint's answer should then land in the input, or a hint should show for each kind of
 * failure. The shadow keeps its settings in static fields, so resetMicrophone clears them after
 * every test.
 */
package com.elderex.wear

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.elderex.wear.stubs.ShadowMicrophone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 5: the mic button records with VoiceRecorder, the ASR's text lands in the input. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class VoiceTest : AppTestBase() {
    private fun mic() = ui.onNodeWithContentDescription("语音")

    private fun grant() = shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun record(audio: ByteArray) {
        // Must be set before the second tap, because the shadow writes these bytes to the output
        // file when the recorder stops.
        ShadowMicrophone.recording = audio
        mic().performClick()
        // Waiting for the recording hint makes sure recording has started before the next tap
        // stops it.
        waitText("录音中，再点一下结束")
        mic().performClick()
    }

    private fun input(): String {
        var text = ""
        ui.runOnUiThread { text = inputView().text.toString() }
        return text
    }

    @After
    fun resetMicrophone() {
        // Companion statics outlive a test within the JVM, so a leftover failStart or recording
        // would leak into the next test.
        ShadowMicrophone.recording = ByteArray(0)
        ShadowMicrophone.failStart = false
    }

    @Test
    fun aRecordingIsTranscribedIntoTheInput() {
        waitText("0 条消息")
        grant()
        record("明天下午三点开会".toByteArray())
        ui.waitUntil(10_000) { input() == "明天下午三点开会" }
        // Besides the text, the temporary voice_ file must be gone from cacheDir once
        // transcription finishes.
        assertTrue(ui.activity.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })
    }

    @Test
    fun withoutThePermissionTheMicOnlyAsks() {
        waitText("0 条消息")
        mic().performClick()
        ui.waitForIdle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(ui.activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("", input())
    }

    @Test
    fun eachFailureShowsItsHint() {
        waitText("0 条消息")
        grant()
        // Empty audio gives one hint, while three non-text bytes give the "didn't catch that" hint
        // instead.
        record(ByteArray(0))
        waitText("没录到声音")
        record(byteArrayOf(0, 1, 2))
        waitText("没听清，再说一次")
        // The next request whose path ends with this suffix is answered with HTTP 500.
        server.faults["/asr/stand-in"] = 500
        record("你好".toByteArray())
        waitText("转写失败 HTTP 500")
        ShadowMicrophone.failStart = true
        mic().performClick()
        waitText("录音启动失败")
        // None of the failures may write anything into the input.
        assertEquals("", input())
    }
}
