/*
 * Lists the files in the folder from downloadDir as a pull-to-refresh column, with a fixed entry
 * card at the top that calls onOpenRemote. A scan runs on the IO dispatcher when the screen first
 * composes and on each pull, and its result replaces the file list and byte total held in Compose
 * state. Tapping a file stores it and opens a dialog whose buttons install (for .apk names), open,
 * delete or cancel. Outcomes are written to two message strings that take priority in the subtitle
 * and clear themselves after a delay.
 */
package com.elderex.wear.ui

import android.content.Context
import android.content.Intent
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.AlertDialog
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.Card
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 手表本地文件：扫描列表、总大小、打开、安装 APK、删除。 */
@Composable
fun LocalFilesScreen(onOpenRemote: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateListOf<LocalFileEntry>() }
    // Byte sum returned by the last scan, shown in the subtitle through humanSize.
    var total by remember { mutableStateOf(0L) }
    var scanning by remember { mutableStateOf(false) }
    // Stays true until the first scan returns, which selects the loading hint and keeps the
    // subtitle from showing the refreshing text.
    var firstLoad by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Kept set after the dialog closes, so the dialog's title and text still have an entry while
    // visible is false; dialogOpen alone controls visibility.
    var clickedFile by remember { mutableStateOf<LocalFileEntry?>(null) }
    var dialogOpen by remember { mutableStateOf(false) }
    val listState = rememberTransformingLazyColumnState()
    val cs = MaterialTheme.colorScheme

    // Computed once and kept for the life of this composition, so every scan reads the same
    // folder.
    val dir = remember { downloadDir(ctx) }
    fun rescan() {
        // While a scan is running, further calls from pulls or deletions return here, so only one
        // scan coroutine writes the list at a time.
        if (scanning) return
        scanning = true
        // Both messages are cleared synchronously before the coroutine starts, which is why
        // deleteFile writes its message after calling rescan.
        error = null
        notice = null
        scope.launch {
            // rescanLocalFiles runs on the IO dispatcher, and the state writes below resume on the
            // composition scope, so list and total are only changed there.
            val (list, sum) = withContext(Dispatchers.IO) { rescanLocalFiles(dir) }
            scanning = false
            firstLoad = false
            // Clearing and refilling the same snapshot list keeps the state object that items and
            // the subtitle read, so they recompose with the new contents.
            files.clear()
            files.addAll(list)
            total = sum
        }
    }

    fun deleteFile(f: LocalFileEntry) {
        // File.delete reports failure by returning false, not by throwing, so ok alone picks the
        // message below.
        val ok = f.file.delete()
        // Called before the message is set because rescan clears notice and error at its start; if
        // a scan is already running it returns early and the message is set all the same.
        rescan()
        val name = f.name
        if (ok) {
            notice = "已删除 $name"
        } else {
            error = "删除失败：$name"
        }
    }

    // The Unit key runs the first scan once, when the screen enters composition.
    LaunchedEffect(Unit) { rescan() }
    // 操作提示几秒后淡出，不卡在副标题
    LaunchedEffect(notice) { if (notice != null) { delay(4000); notice = null } }
    // 错误提示停留更久再清除
    LaunchedEffect(error) { if (error != null) { delay(8000); error = null } }

    // 副标题：操作提示 > 刷新中 > 错误 > 数数+总大小
    val subtitleText: String = when {
        // The !! is needed because a delegated var cannot be smart cast after the null check.
        // Example: a notice during a pull refresh shows the notice, not the refreshing text.
        notice != null -> notice!!
        // The refreshing text is skipped during the first load, since the loading hint already
        // covers that case.
        scanning && !firstLoad -> "刷新中…"
        error != null -> error!!
        else -> "${files.size} 个文件 · 共 ${humanSize(total)}"
    }

    // Passing listState lets the scaffold's scroll indicator follow the file column.
    ScreenScaffold(scrollState = listState) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding),
        ) {
            // 顶栏：标题 + 副标题（信息）在下方
            HermesTopBar(
                title = "文件",
                subtitle = subtitleText,
                subtitleColor = if (error != null) cs.error else cs.onSurfaceVariant,
                onBack = onBack,
            )

            // 列表 + 下拉刷新
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner follows the scanning flag, so it also shows for scans started by a
                // deletion.
                PullToRefreshBox(
                    isRefreshing = scanning,
                    onRefresh = { rescan() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    TransformingLazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().clipToBounds(),
                        contentPadding = PaddingValues(
                            top = 2.dp,
                            bottom = HermesUi.listBottomPadding,
                        ),
                        verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing),
                    ) {
                        // 顶部入口：去远程文件列表
                        item(key = "remote-entry") {
                            RemoteEntryCard(onClick = onOpenRemote)
                        }
                        // The loading and empty hints exclude each other; the empty hint appears
                        // only after a finished scan returned no files.
                        if (firstLoad) {
                            item(key = "loading", content = LocalFilesScreenSingletons.hintLoading)
                        } else if (files.isEmpty()) {
                            item(key = "empty", content = LocalFilesScreenSingletons.hintEmpty)
                        }
                        // Items are keyed by file name, so names must be unique within one scan
                        // because lazy list keys cannot repeat.
                        items(files.size, key = { files[it].name }) { i ->
                            val f = files[i]
                            // The tap only records the entry and opens the dialog; the action is
                            // chosen inside the dialog.
                            LocalFileCard(entry = f) {
                                clickedFile = f
                                dialogOpen = true
                            }
                        }
                        // The tap hint is shown only when there is at least one file card to tap.
                        if (files.isNotEmpty()) {
                            item(key = "hint", content = LocalFilesScreenSingletons.hintTapFile)
                        }
                    }
                }
            }
        }
    }

    // 点击文件后弹出操作菜单；APK 额外提供安装
    AlertDialog(
        visible = dialogOpen,
        onDismissRequest = { dialogOpen = false },
        title = { Text(clickedFile?.name ?: "") },
        text = {
            clickedFile?.let { f ->
                Text("${humanSize(f.size)} · ${fileTimeText(f.lastModified)}")
            }
        },
        content = {
            clickedFile?.let { f ->
                if (f.name.lowercase().endsWith(".apk")) {
                    // Added before the other buttons only when the lowercased name ends with .apk,
                    // so "Tool.APK" also gets an install button.
                    item {
                        Button(
                            onClick = {
                                dialogOpen = false
                                installApk(ctx, f.file) { notice = it }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = LocalFilesScreenSingletons.buttonInstall,
                        )
                    }
                }
            }
            item {
                Button(
                    onClick = {
                        dialogOpen = false
                        clickedFile?.let { openLocal(ctx, it.file) { notice = it } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = LocalFilesScreenSingletons.buttonOpen,
                )
            }
            item {
                Button(
                    onClick = {
                        dialogOpen = false
                        clickedFile?.let { f -> deleteFile(f) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = LocalFilesScreenSingletons.buttonDelete,
                )
            }
            item {
                Button(
                    onClick = { dialogOpen = false },
                    modifier = Modifier.fillMaxWidth(),
                    content = LocalFilesScreenSingletons.buttonCancel,
                )
            }
        },
    )
}

/**
 * Draws the first list item, a full-width card with a cloud icon in a tinted square and two fixed
 * single-line captions; the whole card is the tap target.
 */
@Composable
private fun RemoteEntryCard(onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(cs.tertiaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.CloudDownload,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = cs.onTertiaryContainer,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = "从服务器取件 ›",
                    color = cs.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "下载到这台手表",
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Draws one file row: a badge with extOf applied to the name, the name on up to two lines, and the
 * size and modified time on one line.
 */
@Composable
private fun LocalFileCard(entry: LocalFileEntry, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(cs.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = extOf(entry.name),
                    color = cs.onSecondaryContainer,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = entry.name,
                    color = cs.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "${humanSize(entry.size)} · ${fileTimeText(entry.lastModified)}",
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shared muted small-text style with a 4 dp horizontal inset, for hint lines in lists.
 */
@Composable
internal fun HintText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** 通过 FileProvider 把 APK 交给系统安装器。 */
private fun installApk(ctx: Context, file: File, onMsg: (String) -> Unit) {
    // Every failure below, from URI building or launching, is caught and reported through onMsg
    // instead of crashing the screen.
    try {
        // The authority must match a FileProvider declared in the manifest; getUriForFile throws
        // IllegalArgumentException when the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the receiving installer read access to the content URI, which it cannot open
            // without this flag.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed because ctx may be a non-Activity context, from which starting an activity
            // requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Throws ActivityNotFoundException when no app handles the package-archive type; that case
        // is caught below.
        ctx.startActivity(intent)
        // This message only confirms the handoff; whether the install succeeds is not reported
        // back here.
        onMsg("已交给系统安装器")
    } catch (e: Exception) {
        // Uses the exception's class name when its message is null, so the text is never empty
        // after the colon.
        onMsg("无法安装：${e.message ?: e.javaClass.simpleName}")
    }
}
