/*
 * Covers the watch's download folder and the files that the server offers. Each test reaches the
 * files screen from an empty chat, and nextView pops the Intents that Robolectric records for
 * started activities. The server side is seeded in beforeLaunch: an APK, two readme.txt files in
 * different folders and a large binary. The local side is written into downloadDir. fileRules
 * calls the naming, MIME and sweep helpers directly, with no UI.
 */
package com.elderex.wear

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.elderex.wear.stubs.HermesStandIn
import com.elderex.wear.ui.downloadDir
import com.elderex.wear.ui.mimeOf
import com.elderex.wear.ui.safeName
import com.elderex.wear.ui.sweepOrphanParts
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the watch's own files and the files the server offers (取件). */
@RunWith(RobolectricTestRunner::class)
class FilesTest : AppTestBase() {
    /**
     * Reads the activity's download folder again on each access; the tests write files into it.
     */
    private val local: File get() = downloadDir(ui.activity)

    override fun beforeLaunch() {
        super.beforeLaunch()
        // 3 000 bytes of value 1 per byte. The remote test writes an identical local copy to check
        // the "already downloaded" state.
        File(filesDir, "tool.apk").writeBytes(ByteArray(3_000) { 1 })
        File(filesDir, "readme.txt").apply { writeText("hello"); setLastModified(2_000_000_000_000) }
        File(filesDir, "old").mkdirs()
        File(filesDir, "old/readme.txt").writeText("older copy")
        File(filesDir, "big.bin").writeBytes(ByteArray(400_000))
    }

    private fun openFiles() {
        // The empty device session shows "0 条消息". Tapping the "新会话" text then leads to the files
        // screen.
        waitText("0 条消息")
        ui.onNodeWithText("新会话").performClick()
        waitText("从服务器取件 ›")
    }

    private fun nextView(): Intent {
        // Waits until an activity start has been recorded, then removes it from the queue, so each
        // call returns the next Intent.
        ui.waitUntil(5_000) { shadowOf(ui.activity.application).peekNextStartedActivity() != null }
        return shadowOf(ui.activity.application).nextStartedActivity
    }

    /**
     * .part files are partial downloads; every test expects none to be left behind.
     */
    private fun parts() = local.listFiles()!!.filter { it.name.endsWith(".part") }

    @Test
    fun localFilesOpenInstallAndDelete() {
        File(local, "notes.txt").writeText("12345")
        File(local, "app.apk").writeBytes(ByteArray(1024))
        openFiles()
        // 5 + 1024 = 1029 bytes, shown as "1.0 KB".
        waitText("2 个文件 · 共 1.0 KB")
        ui.onNodeWithText("notes.txt").performClick()
        waitText("打开")
        // A text file offers 打开 (open) but no 安装 (install).
        assertEquals(0, ui.onAllNodes(hasText("安装")).fetchSemanticsNodes().size)
        ui.onNodeWithText("打开").performClick()
        nextView().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("text/plain", it.type)
            // The URI is served through the app's FileProvider authority rather than as a plain
            // file path.
            assertEquals("com.elderex.wear.fileprovider", it.data!!.authority)
        }
        ui.onNodeWithText("app.apk").performClick()
        waitText("安装").performClick()
        assertEquals("application/vnd.android.package-archive", nextView().type)
        waitText("已交给系统安装器")
        ui.onNodeWithText("notes.txt").performClick()
        waitText("删除").performClick()
        waitText("已删除 notes.txt")
        assertFalse(File(local, "notes.txt").exists())
        // Pull to refresh rescans and sweeps a .part that no download owns.
        val orphan = File(local, "x.7.part").apply { writeText("partial"); setLastModified(System.currentTimeMillis() - 60_000) }
        ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        // Only app.apk remains: 1 file, still 1.0 KB.
        waitText("1 个文件 · 共 1.0 KB")
        assertFalse(orphan.exists())
    }

    @Test
    fun remoteFilesListDownloadCancelAndOpen() {
        File(local, "tool.apk").writeBytes(ByteArray(3_000) { 1 })
        openFiles()
        ui.onNodeWithText("从服务器取件 ›").performClick()
        // Two readme.txt files collapse into one, so the list shows 1 APK plus readme.txt and
        // big.bin.
        waitText("安装包 · 1")
        waitText("其它文件 · 2")
        waitText("3 个可下载 · 顶部下拉刷新")
        // Already on disk with the same size: shown as downloaded, and a tap opens it.
        waitText("已下载 · 点按打开")
        ui.onNodeWithText("tool.apk").performClick()
        assertEquals("application/vnd.android.package-archive", nextView().type)
        // A download lands under its own name with no .part left.
        ui.onNodeWithText("readme.txt").performClick()
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("已下载 · 点按打开")).fetchSemanticsNodes().size == 2 }
        // The saved text is the copy from old/, not the top-level "hello".
        assertEquals("older copy", File(local, "readme.txt").readText())
        assertTrue(parts().isEmpty())
        // A tap while downloading cancels it.
        server.chunkDelayMs = 200
        ui.onNodeWithText("big.bin").performClick()
        waitText("下载中", substring = true)
        ui.onNodeWithText("big.bin").performClick()
        waitText("已取消下载")
        ui.waitUntil(5_000) { parts().isEmpty() }
        assertFalse(File(local, "big.bin").exists())
        // A list error shows.
        server.faults[HermesStandIn.LIST_PATH] = 404
        ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitText("HTTP 404")
    }

    @Test
    fun fileRules() {
        // Only the last path segment survives, whether it is split by / or \.
        assertEquals("c.txt", safeName("a/b\\c.txt"))
        // ':' and '?' become '_'.
        assertEquals("a_b_.txt", safeName("a:b?.txt"))
        // A name that is only blanks and dots falls back to "download".
        assertEquals("download", safeName(" .. "))
        // Names are cut to 80 characters, keeping the extension.
        assertEquals(80, safeName("x".repeat(100) + ".pdf").length)
        assertTrue(safeName("x".repeat(100) + ".pdf").endsWith(".pdf"))
        assertEquals("application/vnd.android.package-archive", mimeOf("App.APK"))
        assertEquals("*/*", mimeOf("noext"))
        val dir = kotlin.io.path.createTempDirectory().toFile()
        // Three .part files: a stale orphan, a fresh one and a stale one registered as active. The
        // test expects only the stale orphan to be deleted, and a return count of 1.
        val old = File(dir, "a.1.part").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 60_000) }
        val fresh = File(dir, "b.2.part").apply { writeText("x") }
        val live = File(dir, "c.3.part").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 60_000) }
        com.elderex.wear.ui.ActiveDownloads.add(live)
        assertEquals(1, sweepOrphanParts(dir))
        assertFalse(old.exists())
        assertTrue(fresh.exists() && live.exists())
        // ActiveDownloads is shared across the whole process, so the entry is removed here to keep
        // it out of later tests.
        com.elderex.wear.ui.ActiveDownloads.remove(live)
    }
}
