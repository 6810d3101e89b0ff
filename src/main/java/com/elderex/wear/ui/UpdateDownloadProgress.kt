/*
 * Records done and total bytes on a file's Downloading state. Callbacks that arrive after the
 * download ended, or whose token no longer matches, are ignored.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elderex.wear.data.RemoteFile

internal fun updateDownloadProgress(
    states: SnapshotStateMap<String, FileState>,
    f: RemoteFile,
    token: Int,
    done: Long,
    total: Long,
) {
    val s = states[f.name] as? FileState.Downloading ?: return
    if (s.token != token) return // 已被取消或被新一代覆盖
    states[f.name] = s.copy(done = done, total = total)
}
