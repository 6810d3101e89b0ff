/*
 * Applies a refreshed remote listing to UI state. It clears both loading flags, replaces the shown
 * list, drops states for names no longer listed, and re-derives the state of each listed file.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elderex.wear.data.RemoteFile
import java.io.File

/**
 * 把刷新回来的文件列表应用到 UI 状态上：列表翻新 + 状态对齐。
 * 先清理掉远端已不存在文件的状态条目（防止状态陈旧）。
 * 再对每个文件：保留正在下载状态；否则用 [existing]（远端名 → 本地文件）
 * 恢复 Downloaded 状态；其余归为 NotDownloaded。
 */
internal fun applyRefreshedList(
    files: SnapshotStateList<RemoteFile>,
    list: List<RemoteFile>,
    states: SnapshotStateMap<String, FileState>,
    existing: Map<String, File>,
    loading: MutableState<Boolean>,
    firstLoad: MutableState<Boolean>,
) {
    loading.value = false
    firstLoad.value = false
    files.clear()
    files.addAll(list)
    val names = list.mapTo(HashSet(list.size * 2)) { it.name }
    // Keys are copied to a list first so that entries can be removed during the loop.
    for (n in states.keys.toList()) if (n !in names) states.remove(n)
    for (f in list) {
        if (states[f.name] is FileState.Downloading) continue // 正在下载的高优先级保留
        val fromDisk = existing[f.name]
        // A local copy found in existing makes the file Downloaded, otherwise it becomes
        // NotDownloaded, which also resets a Failed entry.
        states[f.name] = if (fromDisk != null) FileState.Downloaded(fromDisk) else FileState.NotDownloaded
    }
}
