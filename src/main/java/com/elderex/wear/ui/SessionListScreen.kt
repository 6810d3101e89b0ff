/*
 * Shows the server's sessions as a pull-to-refresh card list on a watch screen and opens one when
 * its card is tapped. A local refresh function builds a HermesApi from the saved server URL and
 * key, asks for the session list, and writes the reply into remembered state: the items list, a
 * loading flag, an error text and a first-load flag. The status subtitle, the refresh indicator,
 * the loading placeholder and the cards all read that shared state, so each reply redraws them
 * together. A refresh starts once on entry and again on each pull.
 */
package com.elderex.wear.ui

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.Card
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text

import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.Prefs
import com.elderex.wear.data.SessionInfo

import kotlinx.coroutines.launch

// 会话列表：卡片式、可下拉刷新、虚拟化列表。
@Composable
fun SessionListScreen(
    prefs: Prefs,
    onOpenSession: (SessionInfo) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFiles: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Holds the last successful reply; it is only replaced when a new list arrives.
    val items = remember { mutableStateListOf<SessionInfo>() }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays false until the first reply, success or failure, comes back.
    val hasLoaded = remember { mutableStateOf(false) }

    fun refresh() {
        // Drops a request while one is in flight, so a pull during the initial load does not send
        // a second one.
        if (loading.value) return
        loading.value = true; error.value = null
        // The callback gives either a list or an error; the state writes are launched in the
        // screen's coroutine scope.
        HermesApi(prefs.serverUrl, prefs.apiKey).listSessions { list, err ->
            scope.launch {
                loading.value = false; hasLoaded.value = true
                // On failure the old items stay, so the previous list remains visible under the
                // error subtitle.
                if (list != null) { items.clear(); items.addAll(list) }
                else error.value = err ?: "未知错误"
            }
        }
    }

    // Keyed on Unit, so it fetches only once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { refresh() }
    val listState = rememberTransformingLazyColumnState()
    val scheme = MaterialTheme.colorScheme
    ScreenScaffold(listState) { contentPadding ->
        Column(Modifier.fillMaxSize().padding(contentPadding)) {
            // During the first load the error is cleared and the list is empty, so the subtitle
            // reads "0 个会话 · 下拉刷新" while the list shows the loading text.
            val status = when {
                loading.value && hasLoaded.value -> "刷新中…"
                error.value != null -> error.value!!
                else -> "${items.size} 个会话 · 下拉刷新"
            }
            HermesTopBar(
                title = "会话", subtitle = status,
                subtitleColor = if (error.value != null) scheme.error else scheme.onSurfaceVariant,
                onTitle = onOpenFiles,
                onMenu = onOpenSettings
            )
            // 下拉刷新包住列表；空态也能下拉（列表自带 fillMaxSize）
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The indicator follows the loading flag, so it also spins during the initial
                // fetch.
                PullToRefreshBox(
                    isRefreshing = loading.value,
                    onRefresh = { refresh() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    TransformingLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = 2.dp, bottom = HermesUi.listBottomPadding),
                        verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing)
                    ) {
                        // After the first reply this placeholder goes away, even if that reply was
                        // an error.
                        if (!hasLoaded.value) {
                            item { Text("载入中…", color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 4.dp)) }
                        }
                        items(items.size) { i ->
                            val s = items[i]
                            // Remembering per session and callback keeps the same click lambda
                            // across recompositions.
                            val openSession = remember(s, onOpenSession) { { onOpenSession(s) } }
                            SessionCard(s, openSession)
                        }
                    }
                }
            }
        }
    }
}

@Composable private fun SessionCard(s: SessionInfo, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // 圆角头像（首字母）
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(scheme.secondaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // The avatar is the uppercased first character of the source, or "#" when the
                // source is empty.
                Text(s.source.firstOrNull()?.uppercase() ?: "#", color = scheme.onSecondaryContainer,
                    maxLines = 1, style = MaterialTheme.typography.titleSmall)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(s.title, color = scheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                Text("${s.source} · ${s.messageCount} 条 · ${relTime(s.lastActive)}",
                    color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Converts a Unix time in seconds into a relative age label, truncated to whole units.
 */
private fun relTime(epochSec: Double): String {
    // A zero or negative time gives an empty label, so the card's meta line then ends with " · ".
    if (epochSec <= 0) return ""
    val now = System.currentTimeMillis() / 1000.0
    val d = now - epochSec
    return when {
        // A timestamp ahead of the clock gives a negative difference and also lands here.
        d < 60 -> "刚刚"
        // For example, d = 150 gives 2 分钟前, d = 7200 gives 2 小时前, and d = 90000 gives 1 天前.
        d < 3600 -> "${(d / 60).toInt()} 分钟前"
        d < 86400 -> "${(d / 3600).toInt()} 小时前"
        else -> "${(d / 86400).toInt()} 天前"
    }
}
