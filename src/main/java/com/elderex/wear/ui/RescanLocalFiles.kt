/*
 * Sweeps orphaned part files from dir, then returns what listLocalFiles returns.
 */
package com.elderex.wear.ui

import java.io.File

/**
 * 重新扫描本机目录：先清理孤儿 `.part`，再列出本地文件。
 */
internal fun rescanLocalFiles(dir: File): Pair<List<LocalFileEntry>, Long> {
    sweepOrphanParts(dir)
    return listLocalFiles(dir)
}
