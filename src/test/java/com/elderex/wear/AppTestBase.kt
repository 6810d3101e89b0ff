package com.elderex.wear

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.elderex.wear.data.Prefs
import com.elderex.wear.stubs.HermesStandIn
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.robolectric.annotation.Config

/**
 * MainActivity under Robolectric, pointed through Prefs at a Hermes stand-in on this machine. The
 * screen is a round watch's width but tall, so that the lists compose every row they hold.
 */
@Config(qualifiers = "w227dp-h1600dp-round-watch-xhdpi-keyshidden-nonav")
abstract class AppTestBase {
    val filesDir: File = Files.createTempDirectory("hermes-files").toFile()
    val server = HermesStandIn(KEY, filesDir)

    /** Runs before the activity starts: the server address and key go in as a user would set them. */
    open fun beforeLaunch() {
        server.start()
        prefs.serverUrl = server.url.removePrefix("http://") + "/"
    }

    val prefs: Prefs get() = Prefs(ApplicationProvider.getApplicationContext())

    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            // FileProvider caches its roots for the process; each Robolectric test has new app dirs.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
            prefs.apiKey = KEY
            System.setProperty("hermes.asr.url", server.asrUrl)
            beforeLaunch()
        }
        override fun after() = server.stop()
    }

    // Coroutines that OkHttp's callbacks launch are queued and run on the main thread, as on a watch,
    // not on the calling thread.
    @get:Rule(order = 1)
    val ui = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        val m = hasText(text, substring)
        runCatching { ui.waitUntil(timeoutMs) { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("no \"$text\" on screen:\n" + ui.onRoot(useUnmergedTree = true).printToString(), it) }
        return ui.onAllNodes(m)[0]
    }

    fun waitGone(text: String, substring: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    companion object {
        const val KEY = "test-key"
    }
}

/** The chat's input is an EditText inside an AndroidView, found in the activity's views. */
fun AppTestBase.inputView(): android.widget.EditText {
    fun find(v: android.view.View): android.widget.EditText? = when (v) {
        is android.widget.EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(ui.activity.window.decorView)!!
}

/** Typing goes to the input as a keyboard would. */
fun AppTestBase.type(text: String) = ui.runOnUiThread { inputView().setText(text) }
