package com.elderex.wear.ui

import java.io.File
import java.util.HashSet

/**
 * Process-local registry of `.part` files whose download is currently running.
 */
object ActiveDownloads {

    /**
     * Keyed by absolute path, so different File objects naming one file match; always accessed
     * under its own lock.
     */
    private val live = HashSet<String>()

    fun add(part: File) {
        synchronized(live) { live.add(part.absolutePath) }
    }

    fun remove(part: File) {
        synchronized(live) { live.remove(part.absolutePath) }
    }

    fun isLive(part: File): Boolean = synchronized(live) { part.absolutePath in live }
}
