package com.elderex.wear.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

// ── Helpers (pure, no Compose) ─────────────────────────────────────────────────

/** Downloads land here (app-scoped external files dir, internal files dir as fallback). */
internal fun downloadDir(context: Context): File =
    (context.getExternalFilesDir(null) ?: context.filesDir).apply { if (!exists()) mkdirs() }

/**
 * Shared marker: listLocalFiles hides these files and sweepOrphanParts deletes them.
 */
private const val PART_SUFFIX = ".part"

/** Partial-output file for a streaming download. The token keeps the temp name
 *  unique even when different remote names sanitize to the same local name. */
internal fun partFile(dir: File, remoteName: String, token: Int) =
    File(dir, safeName(remoteName) + ".$token" + PART_SUFFIX)

/** Minimum age (ms) before an orphaned `.part` may be swept. */
private const val PART_GRACE_MS = 5_000L

/**
 * Deletes `.part` files that no live download owns and that are at least
 * [PART_GRACE_MS] old. Returns how many files were deleted.
 */
internal fun sweepOrphanParts(dir: File): Int {
    // Null from listFiles (missing dir or I/O error) sweeps nothing.
    val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(PART_SUFFIX) } ?: return 0
    // A `.part` owned by a live download stays, as does anything newer than the cutoff.
    val cutoff = System.currentTimeMillis() - PART_GRACE_MS
    // Short-circuit order: delete() runs only for a file that is not live and is past the cutoff.
    return files.count { f -> !ActiveDownloads.isLive(f) && f.lastModified() <= cutoff && f.delete() }
}

/** Lists the downloaded files (newest first, `.part` files excluded) with their total byte size. */
internal fun listLocalFiles(dir: File): Pair<List<LocalFileEntry>, Long> {
    val arr = dir.listFiles() ?: return emptyList<LocalFileEntry>() to 0L  // [] if dir missing
    var total = 0L
    val files = arr.mapNotNull { f ->
        if (!f.isFile || f.name.endsWith(PART_SUFFIX)) return@mapNotNull null
        // total counts only the listed files, not .part files.
        val size = f.length(); total += size; LocalFileEntry(f, f.name, size, f.lastModified())
    }.sortedByDescending { it.lastModified }
    return files to total
}

/**
 * Make an untrusted remote filename safe as a local file name: keep only the last path
 * segment, replace control and Windows-invalid chars with '_', trim, drop trailing dots,
 * and cap the length. Returns "download" for names that end up blank.
 */
internal fun safeName(raw: String): String {
    // "a/b\\c.txt" keeps only "c.txt".
    val base = raw.substringAfterLast('/').substringAfterLast('\\')  // last path segment only
    // Codes below 0x20 are control characters.
    val cleaned = base.map { ch -> if (ch.code < 0x20 || ch in "\\/:*?\"<>|") '_' else ch }
        .joinToString("").trim().trimEnd('.')                        // Windows/FAT: no trailing '.'
    val name = cleaned.ifBlank { "download" }
    if (name.length <= 80) return name
    // Cap at 80 chars while keeping the extension (up to 12 chars) at the end, so the
    // MIME type can still be resolved from the name.
    val dot = name.lastIndexOf('.')
    // "dot in 1 until length-1" skips a leading dot (".profile" has no extension). E.g. a 100-char
    // "x…x.pdf" becomes 76 chars + ".pdf" = 80.
    val ext = if (dot in 1 until name.length - 1) name.substring(dot).take(12) else ""
    return name.take(80 - ext.length) + ext
}

/** Human-readable byte size for the list footer + per-file labels. */
internal fun humanSize(bytes: Long): String {
    if (bytes < 0L) return "?"
    if (bytes < 1024) return "$bytes B"
    // E.g. 1536 bytes gives "1.5 KB"; Locale.US keeps '.' as the decimal separator.
    if (bytes < 1024 * 1024) return "%.1f KB".format(Locale.US, bytes / 1024.0)
    return "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
}

/** Uppercase extension (e.g. "APK","PDF") for the row's extension block; "文件" if extensionless. */
internal fun extOf(name: String): String =
    name.substringAfterLast('.', "").uppercase(Locale.US).ifBlank { "文件" }.take(4)

/** Relative-time label for a file's mtime: 刚刚 / N 分钟前 / N 小时前 / N 天前. */
internal fun fileTimeText(mtime: Long): String {
    // File.lastModified returns 0 when the time cannot be read.
    if (mtime <= 0L) return "时间未知"
    // An mtime in the future gives a negative dt, shown as 刚刚.
    val dt = System.currentTimeMillis() - mtime
    return when {
        dt < 60_000L -> "刚刚"
        dt < 3_600_000L -> "${dt / 60_000L} 分钟前"
        dt < 86_400_000L -> "${dt / 3_600_000L} 小时前"
        else -> "${dt / 86_400_000L} 天前"
    }
}

/** Hand a downloaded file to the OS via FileProvider. Failures (missing file, provider
 *  error, no handler for the extension) are reported through [onError]. */
internal fun openLocal(context: Context, file: File, onError: (String) -> Unit) {
    if (!file.exists()) { onError("文件不存在，请重新下载"); return }
    // The authority must match the FileProvider declared in the manifest, or this throws.
    val uri = try { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file) }
    catch (t: Throwable) { onError("打不开：" + (t.message ?: "共享文件失败")); return }
    // The read grant lets the receiving app open the content URI.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(file.name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try { context.startActivity(intent) }
    catch (_: ActivityNotFoundException) { onError("没有能打开 ${extOf(file.name)} 的应用") }
    catch (t: Throwable) { onError("打不开：" + (t.message ?: "未知错误")) }
}

/** MIME for ACTION_VIEW: APK gets the package-archive type, else map by extension
 *  via the system singleton, falling back to a wildcard. */
internal fun mimeOf(name: String): String {
    // Lowercased so "APK" and "Pdf" match too.
    val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
    if (ext == "apk") return "application/vnd.android.package-archive"
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
}
