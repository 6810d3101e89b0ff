/*
 * Shows the server's file list on the watch, downloads entries into a local directory and opens
 * finished ones. RemoteFilesScreen keeps all UI state in remembered snapshot objects and hands
 * them to refresh, onClickFile and startDownload, which are plain functions rather than
 * composables. FilesApi callbacks in these functions change no UI state themselves; they launch
 * that work onto the composition's coroutine scope. A per-file FileState map, keyed by remote
 * name, drives both the card text and what a tap does. A sequence number links each download state
 * to the callbacks of the run that created it.
 */
package com.elderex.wear.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.Card
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.FilesApi
import com.elderex.wear.data.Prefs
import com.elderex.wear.data.RemoteFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「取件」页：拉取服务器文件列表，逐项下载到手表本地，点击已下载项在本地打开。
 */
@Composable
fun RemoteFilesScreen(prefs: Prefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<RemoteFile>() }   // 远端可下载项
    // Names with no entry render and act as NotDownloaded, because both the card lookup and the
    // tap handler fall through to that case.
    val states = remember { mutableStateMapOf<String, FileState>() }  // name → 下载状态
    val loading = remember { mutableStateOf(false) }
    val firstLoad = remember { mutableStateOf(true) }   // 首次拉取完成前为 true
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }   // 短暂提示，4 秒后自动清除
    // Each startDownload increments this before use, so the first download on this screen gets 1
    // and the next, for any file, gets 2.
    val dlSeq = remember { mutableStateOf(0) }   // 下载序号，区分同一文件的多次下载
    val listState = rememberTransformingLazyColumnState()
    val colorScheme = MaterialTheme.colorScheme

    // 服务器地址变化时重建 FilesApi
    val serverUrl = prefs.serverUrl
    val api = remember(serverUrl) { FilesApi(prefs.serverUrl) }
    // Not keyed on anything, so the directory is resolved once and shared by the freshness check
    // in refresh and by every download.
    val dir = remember { downloadDir(ctx) }

    // Runs the first fetch once on entry; pull-to-refresh calls the same function, and the loading
    // guard inside refresh stops the two from overlapping.
    LaunchedEffect(Unit) { refresh(api, loading, error, notice, dir, scope, firstLoad, items, states) }
    // Keyed on the notice text, so a new notice cancels the running timer and starts a fresh 4
    // second one, and clearing it early cancels the pending clear.
    LaunchedEffect(notice.value) {
        if (notice.value != null) {
            delay(4000)
            notice.value = null
        }
    }

    // 副标题：提示 → 刷新中（非首拉）→ 错误 → 项数与操作引导
    val errMsg = error.value
    // The first matching branch wins: while a notice is shown, a refresh in progress or an error
    // stays hidden until it clears. During the very first fetch the list shows its own loading
    // row, so "刷新中…" is skipped.
    val liveStatus = when {
        notice.value != null -> notice.value!!
        loading.value && !firstLoad.value -> "刷新中…"
        errMsg != null -> errMsg
        else -> "${items.size} 个可下载 · 顶部下拉刷新"
    }
    // ScreenScaffold and the list share listState, so the scaffold follows the list's scroll
    // position.
    ScreenScaffold(scrollState = listState) { contentPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(contentPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            HermesTopBar(
                title = "取件",
                subtitleColor = if (error.value != null) colorScheme.error else colorScheme.onSurfaceVariant,
                subtitle = liveStatus,
                onBack = onBack,
            )
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // isRefreshing mirrors loading, so the indicator also shows during the first fetch
                // started by LaunchedEffect.
                PullToRefreshBox(
                    isRefreshing = loading.value,
                    onRefresh = { refresh(api, loading, error, notice, dir, scope, firstLoad, items, states) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    TransformingLazyColumn(
                        modifier = Modifier.fillMaxSize().clipToBounds(),
                        state = listState,
                        contentPadding = PaddingValues(top = 2.dp, bottom = HermesUi.listBottomPadding),
                        verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing),
                    ) {
                        // Until the first fetch finishes only the placeholder row is shown; after
                        // that, an empty list is explained by whether error is set.
                        if (firstLoad.value) {
                            item { Text(text = "载入中…", modifier = Modifier.padding(horizontal = 4.dp), color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                        } else if (items.isEmpty()) {
                            // 有错误时显示拉取失败，否则为服务器上确实没有文件
                            item {
                                val emptyText = if (error.value != null) "拉取失败 · 下拉刷新重试" else "服务器上暂无可取的文件"
                                Text(text = emptyText, modifier = Modifier.padding(horizontal = 4.dp), color = if (error.value != null) colorScheme.error else colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // Matching ignores case, so "Tool.APK" goes in the package group; each
                        // item lands in exactly one of the two lists, in server order.
                        val apks = items.filter { it.name.endsWith(".apk", true) }
                        val others = items.filter { !it.name.endsWith(".apk", true) }
                        if (apks.isNotEmpty()) {
                            item(key = "hdr-apk") { GroupHeader("安装包 · ${apks.size}") }
                            // Cards are keyed by remote name, the same key used in states, so a
                            // card keeps its identity when a refresh replaces the list.
                            items(apks.size, key = { apks[it].name }) { i ->
                                val file = apks[i]
                                val state = states[file.name] ?: FileState.NotDownloaded
                                FileCard(file = file, state = state) {
                                    onClickFile(states, ctx, notice, dir, api, dlSeq, scope, file)
                                }
                            }
                        }
                        if (others.isNotEmpty()) {
                            item(key = "hdr-other") { GroupHeader("其它文件 · ${others.size}") }
                            items(others.size, key = { others[it].name }) { i ->
                                val file = others[i]
                                val state = states[file.name] ?: FileState.NotDownloaded
                                FileCard(file = file, state = state) {
                                    onClickFile(states, ctx, notice, dir, api, dlSeq, scope, file)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// 首次进入与下拉刷新共用的拉取入口
private fun refresh(
    api: FilesApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    dir: File,
    scope: CoroutineScope,
    firstLoad: MutableState<Boolean>,
    items: SnapshotStateList<RemoteFile>,
    states: SnapshotStateMap<String, FileState>,
) {
    // A second call while a fetch is in flight returns at once, so neither the pull gesture nor
    // the first-load effect can start parallel requests.
    if (loading.value) return
    loading.value = true
    // Clearing both here means the subtitle and the empty-list text reflect only this fetch's
    // outcome.
    error.value = null
    notice.value = null
    // The orphan sweep runs in the callback before the success check, so it also happens after a
    // failed fetch.
    api.listFiles { fileList, listErr ->
        sweepOrphanParts(dir)
        if (fileList == null) {
            // On failure the shown list is left untouched; only finishRefresh receives the error.
            scope.launch { finishRefresh(listErr, loading, firstLoad, error) }
            return@listFiles
        }
        // 本地已有同名且大小一致的文件视为已下载
        val fileIndex = HashMap<String, File>(fileList.size * 2)
        // An entry counts as present only if the sanitized local file exists with exactly the
        // listed byte count. For example, a 1048576-byte entry with a 1048576-byte local file is
        // indexed, but an interrupted 500000-byte copy is not. The index key is the remote name,
        // not the sanitized one.
        for (r in fileList) {
            val out = File(dir, safeName(r.name))
            if (out.exists() && out.length() == r.size) fileIndex[r.name] = out
        }
        // 状态只在主线程修改
        scope.launch {
            // The list is replaced as a whole; an active download keeps its state.
            applyRefreshedList(items, fileList, states, fileIndex, loading, firstLoad)
        }
    }
}

// 开始下载：先写入 .part 临时文件，回调中的状态修改统一投到 scope
private fun startDownload(
    dir: File,
    states: SnapshotStateMap<String, FileState>,
    api: FilesApi,
    dlSeq: MutableState<Int>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    item: RemoteFile,
) {
    // The new number is stored before any callback exists, so a later tap gets a higher number
    // while stale callbacks still carry the older one.
    val seq = dlSeq.value + 1
    dlSeq.value = seq
    val out = File(dir, safeName(item.name))
    // partFile receives seq as well as the name, so each run can have its own temporary file.
    val tmp = partFile(dir, item.name, seq)
    notice.value = null
    // Registration comes before the request is issued, so tmp is already registered when the
    // transfer starts writing it.
    ActiveDownloads.add(tmp)
    // The entry becomes Downloading with a null call before the request exists; a tap in that
    // window resets the entry instead of cancelling.
    states[item.name] = FileState.Downloading(seq, 0L, item.size, null)
    // Both callbacks only launch onto scope and pass seq along, so progress and completion run on
    // the composition's thread and can be matched against the current state's sequence.
    val call = api.download(
        item.url, tmp,
        { done, total ->
            scope.launch { updateDownloadProgress(states, item, seq, done, total) }
        },
        { ok, err ->
            // The file counts as downloaded only if the transfer succeeded and the .part file was
            // renamed to its final name; a superseded or reset download changes nothing.
            // The .part stays out of the orphan sweep until that step has run or been cancelled.
            scope.launch { finishDownload(states, item, seq, tmp, ok, out, err, notice) }
                .invokeOnCompletion { ActiveDownloads.remove(tmp) }
        },
    )
    (states[item.name] as? FileState.Downloading)?.let {
        // The returned call is attached only if the entry is still Downloading, which lets a later
        // tap cancel the request through it.
        states[item.name] = it.copy(call = call)
    }
}

// 点击项：下载中 → 取消；已下载 → 本地打开；否则开始下载
private fun onClickFile(
    states: SnapshotStateMap<String, FileState>,
    ctx: Context,
    notice: MutableState<String?>,
    dir: File,
    api: FilesApi,
    dlSeq: MutableState<Int>,
    scope: CoroutineScope,
    item: RemoteFile,
) {
    // A missing entry, NotDownloaded and Failed all reach the last branch, so a failed file is
    // retried under a new sequence number.
    when (val st = states[item.name]) {
        is FileState.Downloading -> {
            // After a cancel the state is not reset here; that is left to the completion callback
            // set up in startDownload.
            if (st.call != null) st.call.cancel()
            else states[item.name] = FileState.NotDownloaded   // 没有 call 可取消时直接复位
        }
        is FileState.Downloaded -> openLocal(ctx, st.file) { notice.value = it }
        else -> startDownload(dir, states, api, dlSeq, notice, scope, item)
    }
}

/**
 * Section title above each group, with extra top padding to separate it from the previous card.
 */
@Composable
private fun GroupHeader(text: String) {
    Text(text = text, modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 1.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/**
 * Draws one file as a tappable card: an extension badge, the name on up to two lines and a
 * one-line status from metaText. A downloaded state switches the badge to primary-container
 * colors, and a failed state puts the status in the error color.
 */
@Composable
private fun FileCard(file: RemoteFile, state: FileState, onClick: () -> Unit) {
    val rc = MaterialTheme.colorScheme
    val isDownloaded = state is FileState.Downloaded
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 扩展名角标，已下载用 primaryContainer 区分
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (isDownloaded) rc.primaryContainer else rc.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = extOf(file.name), color = if (isDownloaded) rc.onPrimaryContainer else rc.onSecondaryContainer, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
            // weight(1f) gives the text column all width left after the 40dp badge, so long names
            // wrap or get an ellipsis instead of pushing the badge off.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(text = file.name, color = rc.onSurface, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(text = metaText(file, state), color = if (state is FileState.Failed) rc.error else rc.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The when has no else, so a new FileState subtype needs a branch here. The percentage uses
 * integer division on Longs: 512 of 2048 gives 25, and 2047 of 2048 gives 99 until done equals
 * total. A total of zero or less drops the percentage.
 */
private fun metaText(file: RemoteFile, state: FileState): String = when (state) {
    // 总大小未知时不显示百分比
    is FileState.Downloading -> if (state.total > 0) {
        "下载中 ${state.done * 100 / state.total}% · 点按取消"
    } else {
        "下载中 · 点按取消"
    }
    is FileState.Downloaded -> "已下载 · 点按打开"
    is FileState.Failed -> "失败：${state.msg} · 点按重试"
    is FileState.NotDownloaded -> "${humanSize(file.size)} · 点按下载"
}
