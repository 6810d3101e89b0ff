package com.elderex.wear.ui

import java.io.File
import okhttp3.Call

// ── State types ────────────────────────────────────────────────────────────────

/**
 * Per-remote-file download state. [Downloading] carries a token, the bytes done
 * and total, and the live Call of the download.
 */
internal sealed interface FileState {
    data object NotDownloaded : FileState
    /**
     * token also names the .part file (see partFile); call may be null.
     */
    data class Downloading(val token: Int, val done: Long, val total: Long, val call: Call?) : FileState
    data class Downloaded(val file: File) : FileState
    data class Failed(val msg: String) : FileState
}
