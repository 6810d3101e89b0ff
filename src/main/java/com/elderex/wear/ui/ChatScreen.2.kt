package com.elderex.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.SessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun resolveAddress(
    api: HermesApi,
    address: String,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
) {
    loading.value = true
    // Cleared up front so an error from an earlier attempt is not shown during a retry.
    errorText.value = null

    // State is written only inside scope.launch, so updates run in the scope's context rather than
    // wherever the callback is invoked.
    api.addressSession(address) { data, error ->
        scope.launch {
            // Cleared on both outcomes, otherwise a failure would leave the screen stuck on
            // loading.
            loading.value = false
            if (data != null) {
                info.value = data
            } else {
                errorText.value = error
            }
        }
    }
}

private fun refreshSnapshot(
    api: HermesApi,
    address: String,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
) {
    // Errors are ignored here: on failure the current snapshot stays as it is.
    api.addressSession(address) { data, _ ->
        scope.launch {
            if (data != null) {
                info.value = data
            }
        }
    }
}

private fun createNewSession(
    api: HermesApi,
    address: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
    page: MutableState<Int>,
    name: String,
) {
    // Drops repeat taps while a request is outstanding. busy is reset on both success and error,
    // so one failure does not lock the action.
    if (busy.value) return

    busy.value = true
    status.value = "正在新建会话…"
    api.newAddressSession(address, name) { data, error ->
        scope.launch {
            busy.value = false
            if (data != null) {
                info.value = data
                // The new session starts at the first index.
                page.value = 0
                status.value = null
            } else {
                status.value = error
            }
        }
    }
}

private fun compressCurrent(
    api: HermesApi,
    address: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    page: MutableState<Int>,
    info: MutableState<SessionInfo?>,
    name: String,
) {
    // Shares the busy flag with createNewSession, so only one of the two runs at a time.
    if (busy.value) return

    busy.value = true
    status.value = "正在压缩…（要跑一次模型，可能一两分钟）"

    // On success the session snapshot is fetched again so the screen shows the compressed session.
    api.compressAddressSession(address, name) { result, error ->
        scope.launch {
            busy.value = false
            if (result != null) {
                status.value = null
                page.value = 0
                // The refresh runs after busy is cleared, so another action can start before the
                // new snapshot arrives. A failed refresh leaves the previous snapshot in place.
                refreshSnapshot(api, address, scope, info)
            } else {
                status.value = error
            }
        }
    }
}

private fun isIndexSelected(
    index: Int,
    page: MutableState<Int>,
): Boolean {
    return page.value == index
}

@Composable
private fun ResolvingScreen(
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    ScreenScaffold(scrollState = rememberTransformingLazyColumnState()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(it),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (loading) "正在连接…" else "连不上服务器",
                style = MaterialTheme.typography.titleSmall,
                color = scheme.onSurface,
            )
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
                    color = scheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The retry button appears only when no attempt is running, so one tap cannot start
            // overlapping requests.
            if (!loading) {
                // Circular tonal retry button.
                Box(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clip(CircleShape)
                        .background(scheme.primaryContainer)
                        .clickable(role = Role.Button, onClick = onRetry)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "重试",
                        color = scheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
