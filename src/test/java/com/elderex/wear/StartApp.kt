package com.elderex.wear

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import com.elderex.wear.data.Prefs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command (not a test: surefire runs it only when named): starts the Hermes stand-in,
 * points the app at it, launches MainActivity on a round watch screen, prints the texts on the
 * screen and saves it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
class StartApp : AppTestBase() {
    override fun beforeLaunch() {
        super.beforeLaunch()
        val s = server.deviceSession(Prefs.DEFAULT_DEVICE_ID)
        s.title = "手表会话"
        server.addMessage(s, "user", "今天有什么安排？")
        server.addMessage(s, "assistant", "**上午**：整理文件\n- 下午三点开会\n- 晚上跑步")
    }

    @Test
    fun start() {
        waitText("手表会话")
        waitText("2 条消息")
        ui.waitForIdle()
        val texts = ui.onRoot().fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.toList()
        }
        println("== On screen ==\n" + texts.distinct().joinToString("\n"))
        val out = File("target/screenshot.png")
        out.outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${out.absolutePath}")
    }
}
