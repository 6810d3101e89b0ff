/*
 * Settles a download when its transfer ends, but only if the file's state is still a Downloading
 * entry with the same token. Otherwise the call is stale and only deletes its own part file.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elderex.wear.data.RemoteFile
import java.io.File

internal fun finishDownload(
    states: SnapshotStateMap<String, FileState>,
    f: RemoteFile,
    token: Int,
    part: File,
    ok: Boolean,
    target: File,
    err: String?,
    notice: MutableState<String?>,
) {
    val s = states[f.name]
    if (s !is FileState.Downloading || s.token != token) {
        // 已被取消或被更新一代覆盖：清掉自己这份 .part 避免残留
        part.delete()
        return
    }
    if (ok) {
        // Removes any older target first, since renameTo may fail when the destination already
        // exists.
        target.delete()
        if (part.renameTo(target)) {
            states[f.name] = FileState.Downloaded(target)
        } else {
            part.delete()
            states[f.name] = FileState.Failed("保存失败")
        }
    } else if (err == "已取消") {
        // 用户取消：恢复为未下载
        states[f.name] = FileState.NotDownloaded
        notice.value = "已取消下载"
    } else {
        states[f.name] = FileState.Failed(err ?: "下载失败")
    }
}
