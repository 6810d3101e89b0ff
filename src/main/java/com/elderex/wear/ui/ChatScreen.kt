/*
 * Builds the watch chat screen. It either receives a session or resolves one for the device, then
 * runs a keyed ChatFlow that shows a merged message timeline and sends typed or transcribed text
 * through a one-at-a-time outbox. ChatScreen owns the API client, the outbox and the chat key.
 * Bumping the key rebuilds ChatFlow, while the outbox and the outer scope survive, so queued sends
 * keep going. ChatFlow polls the timeline every 8 seconds while idle, loads a larger page on an
 * overscroll pull, and runs a pump effect that dispatches the first queued entry under a
 * generation number that onSendOk and onSendFail must match. The slash commands /new and /compress
 * skip the outbox and run as session actions guarded by a busy flag.
 */
package com.elderex.wear.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.ChatMessage
import com.elderex.wear.data.CompressResult
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.Prefs
import com.elderex.wear.data.SessionInfo
import com.elderex.wear.data.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * Message length thresholds used when collapsing long messages.
 */
private const val CollapseAt = 300
private const val CollapsePreview = 60

// ---- local commands ---------------------------------------------------------

/**
 * Recognises `/new [title]` and `/compress [focus]` (leading slashes optional, name
 * case-insensitive). A blank argument becomes `null`; any other command yields `null`.
 */
private fun parseLocalCommand(raw: String): LocalCommand? {
    // Example: "  //Compress  tools only" trims to "Compress  tools only"; the name becomes
    // "compress" and the argument becomes "tools only".
    val s = raw.trim().trimStart('/').trim()
    val name = s.substringBefore(' ').lowercase()
    // With no space, the "" default makes the argument empty, so "/new" gives New(null) instead of
    // repeating the name as the argument.
    val arg = s.substringAfter(' ', "").trim()
    return when (name) {
        "new" -> LocalCommand.New(arg.ifBlank { null })
        "compress" -> LocalCommand.Compress(arg.ifBlank { null })
        else -> null
    }
}

// ---- screen -----------------------------------------------------------------

/**
 * Chat screen. Without a [session], one is resolved for this device first and a resolving
 * screen is shown until it is available.
 */
@Composable
fun ChatScreen(
    prefs: Prefs,
    session: SessionInfo? = null,
    onOpenFiles: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // This scope belongs to ChatScreen, outside the keyed block, so send and command callbacks
    // launched on it still run after a key bump disposes the old ChatFlow.
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the server address or API key changes.
    val api =
        remember(
            prefs.serverUrl,
            prefs.apiKey,
        ) { HermesApi(prefs.serverUrl, prefs.apiKey) }
    // Read once and remembered, so a later change to prefs.deviceId does not reach this screen
    // while it stays composed.
    val deviceId = remember { prefs.deviceId }
    // Kept outside the key block so pending, in-flight and failed sends survive a session switch.
    val outbox = remember { DeviceOutbox() }
    val serverSession = remember { mutableStateOf(session) }
    // Starts true only when no session was passed in, which matches the resolve launched below.
    val resolving = remember { mutableStateOf(session == null) }
    val resolveErr = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Each increment rebuilds ChatFlow through the key block, and isActive compares against this
    // value to spot callbacks from an older chat.
    val chatKey = remember { mutableStateOf(0) }
    // Set by the /new and /compress actions. While it is true, both actions refuse to start, and
    // send refuses plain text because canSend is false.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so the automatic resolve runs once; any later attempt comes only from the
    // retry button.
    LaunchedEffect(Unit) {
        if (session == null) {
            resolveAddress(
                api,
                deviceId,
                resolving,
                resolveErr,
                scope,
                serverSession,
            )
        }
    }

    // Until a session is known, only the resolving screen is drawn; a later write to serverSession
    // recomposes this function and falls through to the chat.
    val active =
        serverSession.value ?: run {
            ResolvingScreen(resolving.value, resolveErr.value) {
                resolveAddress(
                    api,
                    deviceId,
                    resolving,
                    resolveErr,
                    scope,
                    serverSession,
                )
            }
            // The early return leaves ChatScreen, so the key block below is never composed without
            // a session.
            return
        }

    // A chat opened on a given session runs on that session's own id; the watch's chat (null) goes
    // by this device's address.
    val ownId = if (session != null) active.id else null
    // Keyed on the chat key so that a new or switched session starts with fresh chat state.
    val currentKey = chatKey.value
    // Keys on both the device id and the chat key, so a change to either discards ChatFlow's
    // remembered messages, input and list state.
    key(deviceId, currentKey) {
        val liveTitle = active.title

        ChatFlow(
            api = api,
            deviceId = deviceId,
            sessionId = ownId,
            title = liveTitle,
            fifo = outbox,
            deviceScope = scope,
            isActive = { currentKey == chatKey.value },
            commandBusy = busy.value,
            notice = notice.value,
            onDismissNotice = { notice.value = null },
            onCommand = { cmd ->
                when (cmd) {
                    is LocalCommand.New ->
                        createNewSession(
                            api,
                            deviceId,
                            busy,
                            notice,
                            scope,
                            serverSession,
                            chatKey,
                            cmd.title,
                            ownId,
                        )
                    is LocalCommand.Compress ->
                        compressCurrent(
                            api,
                            deviceId,
                            busy,
                            notice,
                            scope,
                            chatKey,
                            serverSession,
                            cmd.focus,
                            ownId,
                        )
                }
            },
            onServerSessionId = { rid ->
                val typed = serverSession.value
                if (rid != null && typed != null && rid != typed.id) {
                    // The server reports a different session id: adopt it and restart the chat state.
                    serverSession.value = typed.copy(id = rid)
                    // Bumping the key restarts the chat state. Callbacks from the old chat still
                    // hold the previous currentKey, so isActive returns false for
                    // them.
                    chatKey.value = chatKey.value + 1
                }
            },
            onOpenFiles = onOpenFiles,
            onOpenSettings = onOpenSettings,
            onBack = onBack,
        )
    }
}

/**
 * Marks the screen as loading and clears the old error before asking for the session bound to this
 * address. The reply is applied in a coroutine launched on the screen's scope rather than directly
 * inside the callback.
 */
private fun resolveAddress(
    api: HermesApi,
    address: String,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
) {
    loading.value = true
    errorText.value = null

    api.addressSession(address) { data, error ->
        scope.launch { applyResolvedAddress(data, error, loading, info, errorText) }
    }
}

internal fun refreshSnapshot(
    api: HermesApi,
    address: String,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
) {
    // The error argument is discarded here; only the returned data is passed on to
    // applyRefreshedSession.
    api.addressSession(address) { data, _ ->
        scope.launch { applyRefreshedSession(data, info) }
    }
}

private fun createNewSession(
    api: HermesApi,
    address: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    info: MutableState<SessionInfo?>,
    chatKey: MutableState<Int>,
    name: String?,
    sessionId: String?,
) {
    // Returns quietly while a command is running, so a second /new or /compress never starts a
    // parallel request.
    if (busy.value) return

    // Busy is raised before the request goes out, so the guard above already holds while the
    // request is in flight; this function never lowers it.
    busy.value = true
    status.value = "正在新建会话…"
    val onResult: (SessionInfo?, String?) -> Unit = { data, error ->
        // On success the chat restarts on the new session and the notice names it.
        scope.launch { chatCreateSessionResult(data, error, name, busy, status, info, chatKey) }
    }
    // A chat on a given session makes a plain session instead of renewing this device's own.
    if (sessionId != null) api.createSession(name, onResult) else api.newAddressSession(address, name, onResult)
}

private fun compressCurrent(
    api: HermesApi,
    address: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    chatKey: MutableState<Int>,
    info: MutableState<SessionInfo?>,
    focus: String?,
    sessionId: String?,
) {
    // Shares the busy flag with createNewSession, so a compress request and a new-session request
    // never overlap.
    if (busy.value) return

    busy.value = true
    status.value = "正在压缩…（要跑一次模型，可能一两分钟）"

    // On success the session snapshot is fetched again so the screen shows the compressed session.
    val onResult: (CompressResult?, String?) -> Unit = { result, error ->
        // The refresh runs after busy is cleared, so another action can start before the new
        // snapshot arrives. A failed refresh leaves the previous snapshot in place.
        // A given session has no address snapshot, so none is fetched for it.
        scope.launch { chatCompressResult(result, error, busy, status, chatKey, api, address.takeIf { sessionId == null }, scope, info) }
    }
    // A given session is compressed by its own id; the watch chat compresses the session behind
    // this device's address.
    if (sessionId != null) api.compressSession(sessionId, focus, onResult) else api.compressAddressSession(address, focus, onResult)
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
    // The scaffold gets a fresh list state only to fill its scroll parameter; the column below
    // does not scroll.
    ScreenScaffold(scrollState = rememberTransformingLazyColumnState()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(it),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows a connecting message while loading and a cannot-connect message otherwise.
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
            // The retry button appears only once the attempt has ended, so a tap cannot start a
            // second resolve while one is pending.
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

// Scrollable content of the chat screen: the top bar, the message list with
// its loading hint and the bottom input dock.
// Uses retrySend, MessageCard, HintLine, NewestMarker, ChatDock and send,
// declared elsewhere in this file.
@Composable
internal fun ChatScreenContent(
    title: String, subtitle: String, busy: Boolean, unread: Int, hasFailed: Boolean, scheme: ColorScheme,
    onBack: (() -> Unit)?, onTitle: () -> Unit, onMenu: () -> Unit,
    errorText: MutableState<String?>,
    pullConnection: NestedScrollConnection,
    listState: TransformingLazyColumnState,
    outbox: DeviceOutbox,
    inputState: TextFieldState,
    canSend: Boolean,
    onSubmit: (LocalCommand) -> Unit,
    onSent: () -> Unit,
    api: HermesApi,
    list: SnapshotStateList<ChatMessage>,
    loadingOlder: MutableState<Boolean>,
    localIdSeq: MutableState<Long>,
    localAppendSeq: MutableState<Int>,
    contentPadding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        HermesTopBar(
            title = title,
            subtitle = subtitle,
            subtitleColor = when {
                // Busy wins over every alert: while a reply runs, the subtitle stays muted even if
                // there are failed sends or an error text.
                busy -> scheme.onSurfaceVariant
                unread > 0 || errorText.value != null || hasFailed -> scheme.error
                else -> scheme.onSurfaceVariant
            },
            onBack = onBack,
            onTitle = onTitle,
            onMenu = onMenu,
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            TransformingLazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().clipToBounds().nestedScroll(pullConnection),
                contentPadding = PaddingValues(top = 2.dp, bottom = HermesUi.dockClearance),
                verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing),
            ) {
                // The history hint sits above the first message during both the first load and a
                // pull refresh, since both set this flag.
                if (loadingOlder.value) item { HintLine("加载历史…", scheme.onSurfaceVariant) }
                // Rows are keyed by message id. Local rows take ids from -1 downward, apart from
                // the ids above zero that mergeTimeline treats as real.
                items(list.size, key = { list[it].id }, contentType = { "msg" }) { i ->
                    val m = list[i]
                    // Only user messages have an outbox entry (send status / retry).
                    val item = if (m.role == "user") outbox.outbox[m.id] else null
                    // The outbox is keyed by the same local id the optimistic bubble got in send,
                    // so a user row finds its entry until the server copy replaces that bubble.
                    MessageCard(
                        m,
                        item,
                        { id -> retrySend(outbox, errorText, id) },
                    )
                }
                // A fixed key keeps the marker as the stable last item, which ChatFlow's initial
                // scroll targets as totalItemsCount - 1.
                item(key = "newest-marker") {
                    NewestMarker()
                }
            }
            // The dock is overlaid at the bottom of the list box; the list's bottom padding of
            // dockClearance keeps the last items from sitting under it.
            ChatDock(
                input = inputState,
                busy = busy,
                onSend = {
                    send(inputState, !canSend, outbox, busy, onSubmit, onSent, list, errorText, localIdSeq, localAppendSeq)
                },
                onStop = { outbox.currentCall?.cancel() },
                transcribe = { bytes, cb -> api.transcribe(bytes, cb) },
                onVoiceHint = { errorText.value = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun MessageCard(message: ChatMessage, item: OutItem? = null, onRetry: (Long) -> Unit = {}) {
    val cs = MaterialTheme.colorScheme
    val isUser = message.role == "user"
    // 长消息默认只显示开头，点一下展开全文
    var expanded by remember(message.content) { mutableStateOf(false) }
    // A message of exactly 300 characters is shown in full; only longer ones collapse.
    val long = message.content.length > CollapseAt
    // Example: a 450-character message shows its first 60 characters plus " …" while collapsed,
    // and its footer reports 450.
    val shown = if (long && !expanded) message.content.take(CollapsePreview) + " …" else message.content
    val bubble = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(if (isUser) cs.primaryContainer else cs.surfaceContainer)
        // 展开态也允许点回去收起；短消息不可点
        .clickable(enabled = long) { expanded = !expanded }
        .padding(horizontal = 8.dp, vertical = 6.dp)
    Box(modifier = bubble) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // 角色标签：工具调用 / 定时任务气泡带上工具名或任务名
            val who = when {
                // Labels are checked in order: user first, then cron jobs (falling back to a
                // generic task name), then tool calls, then the plain assistant name.
                isUser -> "你"
                message.kind == "cron" -> "定时 · " + (message.job ?: "任务")
                message.toolName != null -> "Hermes · " + message.toolName
                else -> "Hermes"
            }
            Text(who, style = MaterialTheme.typography.labelSmall,
                color = if (isUser) cs.onPrimaryContainer else cs.onSurfaceVariant,
                maxLines = 1)
            // 出站状态行：显示这条消息当前的发送进度
            val outLine = when (item?.state) {
                // A null item, as on assistant rows or user rows whose outbox entry is gone,
                // leaves no status line.
                OutState.QUEUED -> "排队中…"
                OutState.SENDING -> "回复中…"
                OutState.DONE -> "已完成"
                // 失败行可点，点击重发
                OutState.FAILED -> "发送失败：${item?.error ?: "未知错误"}，点这里重发"
                else -> null
            }
            if (outLine != null) {
                // Only the failed line is tappable. It retries by message id, which equals the
                // outbox key for optimistic rows.
                val retryable = item?.state == OutState.FAILED
                Text(outLine,
                    modifier = if (retryable)
                        Modifier.clickable { onRetry(message.id) } else Modifier,
                    color = if (retryable) cs.error else cs.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall)
            }
            // 中断提醒不走 Markdown 渲染器，显示固定提示
            if (message.content.trim().startsWith("Operation interrupted")) {
                // The interrupted marker is matched after trimming, and this fixed notice replaces
                // the body even when the message is long.
                Text("（这一轮在服务端被中断，没有留下回复）", color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            } else {
                MarkdownBody(shown)
            }
            // The toggle footer shows in both states for long messages; a tap anywhere on the
            // bubble flips it.
            if (long) {
                Text(if (expanded) "▴ 收起" else "▾ 展开全文（${message.content.length} 字）",
                    color = cs.primary, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun HintLine(text: String, color: Color) {
    Text(text, modifier = Modifier.padding(horizontal = 4.dp), color = color,
        style = MaterialTheme.typography.labelSmall)
}

// 底栏：语音按钮、输入框、发送/停止按钮
@Composable
private fun ChatDock(
    input: TextFieldState,
    busy: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    transcribe: (ByteArray, (String?, String?) -> Unit) -> Unit = { _, _ -> },
    onVoiceHint: (String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Voice work is launched on the dock's own scope, so leaving composition cancels a pending
    // audio read or a pending transcription handoff.
    val dockScope = rememberCoroutineScope()
    val isRecording = remember { mutableStateOf(false) }
    val isTranscribing = remember { mutableStateOf(false) }
    // Holds a recorder only between a successful start and finishVoice; a null value means nothing
    // is recording.
    val recorderHolder = remember { mutableStateOf<VoiceRecorder?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onVoiceHint(if (granted) "已授权，点麦克风开始录音" else "未授麦克风权限")
    }
    // When the dock leaves composition, an unfinished recording is cancelled rather than
    // transcribed.
    DisposableEffect(Unit) {
        onDispose {
            recorderHolder.value?.cancel()
            recorderHolder.value = null
        }
    }
    // 录音上限 58 秒，超时自动转写
    LaunchedEffect(isRecording.value) {
        // Keyed on the recording flag: a manual stop flips the flag to false, which cancels this
        // coroutine and its 58-second wait before it can finish the recording a second time.
        if (!isRecording.value) return@LaunchedEffect
        delay(58_000)
        finishVoice(dockScope, recorderHolder, isRecording, isTranscribing, onVoiceHint, transcribe, input)
    }
    val inputEmpty = input.text.isEmpty()
    // Example: while busy with an empty field, the button shows Stop. Once any text is typed
    // during a reply, it sends instead, which queues the text behind the running one.
    val stopMode = busy && inputEmpty
    Row(
        modifier = modifier
            .fillMaxWidth(HermesUi.dockWidthFraction)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = HermesUi.dockBottomPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 语音：点一下开始录音，再点一下结束并转写
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    when {
                        isRecording.value -> colorScheme.errorContainer
                        isTranscribing.value -> colorScheme.primaryContainer
                        else -> colorScheme.surfaceContainerHigh
                    }
                )
                // A tap starts a recording (asking for the microphone first where it is not granted);
                // the next tap finishes it and sends it to the transcriber.
                .pointerInput(
                    isRecording.value,
                    isTranscribing.value,
                    ChatDockVoiceTap(context, permissionLauncher, isTranscribing, isRecording, dockScope, recorderHolder, onVoiceHint, transcribe, input),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = "语音",
                modifier = Modifier.size(18.dp),
                tint = when {
                    isRecording.value -> colorScheme.onErrorContainer
                    isTranscribing.value -> colorScheme.onPrimaryContainer
                    else -> colorScheme.onSurface
                },
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(CircleShape)
                .background(colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A platform EditText is embedded here. The watcher below and the update block keep it
            // and the TextFieldState in sync in both directions.
            AndroidView(
                factory = { viewContext ->
                    EditText(viewContext).apply {
                        background = null
                        setPadding(0, 0, 0, 0)
                        setSingleLine(true)
                        includeFontPadding = false
                        gravity = Gravity.CENTER_VERTICAL
                        inputType = InputType.TYPE_CLASS_TEXT
                        imeOptions = EditorInfo.IME_ACTION_SEND
                        // The plain textSize setter takes scaled pixels.
                        textSize = 12f
                        setTextColor(colorScheme.onSurface.toArgb())
                        setHintTextColor(colorScheme.onSurfaceVariant.toArgb())
                        hint = "输入…"
                        // 用 Compose TextFieldState 跟键盘回传
                        addTextChangedListener(
                            object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int,
                                ) = Unit

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int,
                                ) = Unit

                                override fun afterTextChanged(s: Editable?) {
                                    val current = s?.toString().orEmpty()
                                    // Only differing text is pushed. A setText from the update
                                    // block also fires this watcher, and this check stops it from
                                    // writing the same value back.
                                    if (current != input.text.toString()) {
                                        input.edit { replace(0, length, current) }
                                    }
                                }
                            }
                        )
                        // Every editor action, not only Send, triggers onSend and is reported as
                        // handled.
                        setOnEditorActionListener { _, _, _ ->
                            onSend()
                            true
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                update = { view ->
                    val state = input.text.toString()
                    if (view.text.toString() != state) {
                        // Runs only when the state differs from the view, for example after send
                        // clears the state; the cursor then moves to the end of the new text.
                        view.setText(state)
                        view.setSelection(state.length)
                    }
                },
            )
        }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (stopMode) colorScheme.error else colorScheme.primary)
                .clickable(role = Role.Button) {
                    // In stop mode the button cancels the current call; otherwise it sends.
                    if (stopMode) onStop() else onSend()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (stopMode) Icons.Filled.Stop else Icons.AutoMirrored.Filled.Send,
                contentDescription = if (stopMode) "停止" else "发送",
                modifier = Modifier.size(18.dp),
                tint = if (stopMode) colorScheme.onError else colorScheme.onPrimary,
            )
        }
    }
}

internal fun readDockFlag(owner: MutableState<Boolean>): Boolean {
    return owner.value
}

private fun writeDockFlag(owner: MutableState<Boolean>, value: Boolean) {
    owner.value = value
}

internal fun readDockFlagAlt(owner: MutableState<Boolean>): Boolean {
    return owner.value
}

internal fun writeDockFlagAlt(owner: MutableState<Boolean>, value: Boolean) {
    owner.value = value
}

internal fun readDockRecorder(owner: MutableState<VoiceRecorder?>): VoiceRecorder? {
    return owner.value
}

private fun writeDockRecorder(owner: MutableState<VoiceRecorder?>, value: VoiceRecorder?) {
    owner.value = value
}

internal fun startVoice(
    context: Context,
    onStatus: (String) -> Unit,
    recorderState: MutableState<VoiceRecorder?>,
    recordingState: MutableState<Boolean>,
) {
    // A new recorder is made for each start. On failure it is not stored and both states stay
    // unchanged, so the next tap tries again.
    val recorder = VoiceRecorder(context)
    if (recorder.start()) {
        recorderState.value = recorder
        recordingState.value = true
        onStatus("录音中，再点一下结束")
    } else {
        onStatus("录音启动失败")
    }
}

// Stops the active recording, reads its audio off the main thread and hands it to the transcriber.
internal fun finishVoice(
    scope: CoroutineScope,
    recorderState: MutableState<VoiceRecorder?>,
    recordingState: MutableState<Boolean>,
    transcribingState: MutableState<Boolean>,
    onStatus: (String?) -> Unit,
    transcribe: (ByteArray, (String?, String?) -> Unit) -> Unit,
    inputState: TextFieldState,
) {
    // A missing recorder means the recording already ended, so a late timer or a repeated tap does
    // nothing.
    val recorder = recorderState.value ?: return
    // State is cleared before the slow read, so a second call during the read stops at the guard
    // above, and the button switches to the transcribing colours at once.
    recorderState.value = null
    recordingState.value = false
    transcribingState.value = true
    scope.launch {
        // Stopping and reading the audio may block, so it runs on the IO dispatcher and resumes on
        // the dock scope afterwards.
        val bytes = withContext(Dispatchers.IO) { recorder.stopAndReadBytes() }
        // Null or empty audio ends the transcribing state here and never reaches the transcriber.
        if (bytes == null || bytes.isEmpty()) {
            transcribingState.value = false
            onStatus("没录到声音")
            return@launch
        }
        // The transcriber answers through a callback, so its text or error is passed back into the
        // dock scope before any state is touched.
        transcribe(bytes) { text, error ->
            scope.launch { ChatDockFinishVoiceResult(text, onStatus, error, inputState, transcribingState)() }
        }
    }
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSessionState(state: MutableState<SessionInfo>, value: SessionInfo) {
    state.value = value
}

private fun setFlowString(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringStateAlt(state: MutableState<String>, value: String) {
    state.value = value
}

// ChatFlow：发送走地址通道（sendAddressMessage），timeline 定时拉取作快照；给定 sessionId 时走该会话自己的接口
@Composable
private fun ChatFlow(
    api: HermesApi, deviceId: String, sessionId: String?, title: String,
    fifo: DeviceOutbox, deviceScope: CoroutineScope, isActive: () -> Boolean,
    commandBusy: Boolean, notice: String?, onDismissNotice: () -> Unit,
    onCommand: (LocalCommand) -> Unit, onServerSessionId: (String?) -> Unit,
    onOpenFiles: () -> Unit, onOpenSettings: () -> Unit, onBack: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val inputState = rememberTextFieldState()
    // Derived from the outbox on each recomposition: a reply counts as running exactly while some
    // entry is in flight.
    val sending = fifo.inFlight != null
    val loadingHistory = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf<String?>(null) }
    val listState = rememberTransformingLazyColumnState()
    val cc = MaterialTheme.colorScheme
    // Counts local rows appended to this chat. A poll records the value when its request goes out,
    // so its snapshot can be dropped if a row arrived meanwhile.
    val localAppendSeq = remember { mutableStateOf(0) }
    // Local ids count down from -1 and are shared by optimistic user rows in send and local
    // replies in onSendOk, so no two local rows share an id.
    val localIdSeq = remember { mutableStateOf(-1L) }
    // Number of non-tool messages in the last loaded page; a pull refresh asks for this number
    // plus 40.
    val loadedCount = remember { mutableStateOf(0) }
    // Set once the first non-empty load has been scrolled to the bottom, so later loads leave the
    // scroll position alone.
    val didInitialScroll = remember { mutableStateOf(false) }
    // Page size for the first load, for each poll, and for a pull when nothing has been counted
    // yet.
    val timelineLimit = 50

    // A given session reads its own page, newest first, shown oldest first, and reports its own id.
    fun readTimeline(limit: Int, onResult: (List<ChatMessage>?, String?, String?) -> Unit) =
        if (sessionId == null) api.deviceTimeline(deviceId, limit, onResult = onResult)
        else api.sessionMessages(sessionId, limit) { ms, _, err, _ -> onResult(ms?.asReversed(), sessionId, err) }

    // A given session sends through its own chat; its reply names that session.
    fun sendText(text: String, onDone: (String, String?) -> Unit, onError: (String, Boolean) -> Unit): Call =
        if (sessionId == null) api.sendAddressMessage(deviceId, text, onDone, onError)
        else api.sendMessage(sessionId, text, { onDone(it, sessionId) }, onError)

    // Raises the loading flag before the request, which also pauses polling and blocks a pull
    // refresh.
    fun loadTimeline() {
        loadingHistory.value = true
        readTimeline(timelineLimit) { tl, sid, err ->
            scope.launch { chatTimelineLoad(tl, err, onServerSessionId, sid, messages, loadingHistory, status, loadedCount) }
        }
    }

    // Remembered so that the scroll connection below keeps calling one lambda; the lambda does
    // nothing while a load is already running.
    val doPullRefresh = remember(api, deviceId, scope, onServerSessionId, listState) { {
        if (!loadingHistory.value) {
            // Example: with 50 messages loaded, the pull asks for 90 and remembers the oldest
            // non-tool row; with nothing loaded, it asks for the normal 50.
            loadingHistory.value = true; val beforeKey = if (loadedCount.value > 0) messages.firstOrNull { it.role != "tool" }?.id else null; val pageBefore = if (loadedCount.value > 0) loadedCount.value + 40 else timelineLimit
            // A successful pull replaces the whole list with the larger page, recounts the
            // non-tool rows and scrolls back to the row that was first before, so the view keeps
            // its place. A failure only sets the status, and both paths clear the loading flag.
            readTimeline(pageBefore) { tl, sid, err -> scope.launch { if (tl != null) { onServerSessionId(sid); messages.clear(); messages.addAll(tl); loadedCount.value = tl.count { it.role != "tool" }
                        // A scroll refused while the pull's fling still runs must not leave loading set.
                        runCatching { if (beforeKey != null) { val idx = messages.indexOfFirst { it.id == beforeKey }; if (idx >= 0) listState.scrollToItem(idx) } else listState.scrollToItem(0) } }
                    else status.value = "上拉刷新失败：${err ?: "-"}"; loadingHistory.value = false } }
        }
    } }
    var pullAccum by remember { mutableStateOf(0f) }
    val pullConnection = remember { object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            val dy = available.y
            // Upward drag left over when the list cannot scroll further toward its end counts
            // toward a pull; a downward drag resets the running sum.
            if (dy < 0f && !listState.canScrollForward) {
                pullAccum += -dy
                // Example: leftover drags of 60, 50 and 45 pixels total 155, which passes 150, so
                // the sum resets to zero and one refresh starts.
                if (pullAccum > 150f) { pullAccum = 0f; doPullRefresh() }
            } else if (dy > 0f) pullAccum = 0f
            // Nothing is consumed, so the list's own scrolling and overscroll behave as usual.
            return Offset.Zero
        }
    } }

    LaunchedEffect(Unit) {
        loadTimeline() }

    // 空闲时每 8 秒拉取一次 timeline
    LaunchedEffect(sending) {
        // When a send starts, this effect restarts and returns here, which cancels the polling
        // loop until the outbox is idle again.
        if (sending) return@LaunchedEffect
        while (true) {
            delay(8_000L)
            // A running load also skips this round, so a poll never overlaps the first load or a
            // pull.
            if (!sending && !loadingHistory.value) {
                val seq = localAppendSeq.value
                readTimeline(timelineLimit) { tl, sid, err ->
                    // The snapshot is dropped if a send started or a local row was appended after the
                    // request went out; it is merged only while the user is at the bottom.
                    if (tl != null && err == null) scope.launch {
                        ChatFlowAutoScroll(fifo.inFlight != null, seq, listState, onServerSessionId, sid, tl, messages, localAppendSeq, loadedCount)()
                    }
                }
            }
        }
    }

    // Watchdog keyed on the in-flight id. Every 5 seconds it checks that the same entry is still
    // in flight, and it gives up 1,260,000 ms (21 minutes) after sentAt.
    val active = fifo.inFlight; LaunchedEffect(active) { val v = fifo.inFlight
        if (v != null) {
            delay(5_000L); while (fifo.inFlight == v) {
                if (System.currentTimeMillis() - fifo.sentAt > 1_260_000L) {
                    val m = fifo.outbox[v]; if (m != null && m.state == OutState.SENDING) fifo.outbox[v] = m.copy(state = OutState.FAILED, error = "等待超时（20 分钟没有响应）")
                    // Setting liveGen to 0 makes onSendOk and onSendFail ignore any late result
                    // for this dispatch. The in-flight slot is then freed, the call cancelled and
                    // pumpTick bumped, so the pump sends the next entry.
                    fifo.liveGen = 0; val c = fifo.currentCall; if (fifo.inFlight == v) { fifo.inFlight = null; fifo.currentCall = null }; c?.cancel(); fifo.pumpTick++; break
                }
                delay(5_000L)
            }
        }
    }

    // Runs once per chat, after the first non-empty load finishes.
    LaunchedEffect(loadedCount.value, loadingHistory.value) { if (messages.isEmpty() || loadingHistory.value || didInitialScroll.value) return@LaunchedEffect
        // Scrolls about 150, 600 and 1050 ms after the trigger, each time to whatever the last
        // item is at that moment; a refused scroll is swallowed.
        repeat(3) { i -> delay(if (i == 0) 150L else 450L)
            val last = listState.layoutInfo.totalItemsCount - 1; if (last >= 0) runCatching { listState.scrollToItem(last) }
        }; didInitialScroll.value = true
    }

    // 地址式 FIFO：同一时刻只发送一条排队消息；结果写回 outbox
    val pump = fifo.pumpTick
    // Restarts on every pumpTick change and every in-flight change. While a send is running it
    // does nothing, and this is the only place an entry is set to SENDING, so at most one entry
    // sends at a time.
    LaunchedEffect(pump, active) { if (fifo.inFlight != null) return@LaunchedEffect
        // Drops queue ids whose entry is gone or DONE. It advances the index only when nothing is
        // removed, so a removal never skips the next id.
        var i = 0; while (i < fifo.queue.size) { val id = fifo.queue[i]
            val m = fifo.outbox[id]; if (m == null || m.state == OutState.DONE) fifo.queue.removeAt(i) else i++
        }
        if (fifo.outbox.isNotEmpty()) {
            // Entries that are finished or failed and whose bubble is no longer in the message
            // list are removed from the outbox.
            val shown = HashSet<Long>(messages.size * 2); for (m in messages) shown += m.id
            for (id in fifo.outbox.keys.toList()) {
                val bm = fifo.outbox[id] ?: continue; if ((bm.state == OutState.DONE || bm.state == OutState.FAILED) && id !in shown) fifo.outbox.remove(id)
            }
        }
        // Picks the first QUEUED id in queue order; FAILED entries stay in the queue but are
        // passed over.
        val id = fifo.queue.firstOrNull { fifo.outbox[it]?.state == OutState.QUEUED } ?: return@LaunchedEffect
        val m = fifo.outbox[id] ?: return@LaunchedEffect
        // Each dispatch gets a new generation, stored as liveGen; only a result carrying the
        // current generation may change the entry.
        val gen = fifo.dispatchGen + 1; fifo.dispatchGen = gen; fifo.liveGen = gen; fifo.inFlight = id; fifo.sentAt = System.currentTimeMillis()
        // The entry is marked SENDING before the call starts, and both result handlers accept only
        // an entry that is still in this state.
        fifo.outbox[id] = m.copy(state = OutState.SENDING)
        // Results go through onSendOk / onSendFail, which act only while liveGen still equals gen.
        fifo.currentCall = sendText(m.text, { reply, sid ->
            deviceScope.launch {
                ChatFlowSendOk(id, gen, reply, sid, fifo, onServerSessionId, isActive, messages, localIdSeq, localAppendSeq, status)()
            }
        }, { err, retryable ->
            deviceScope.launch { chatFlowSendFail(id, gen, err, retryable, fifo, isActive, status) }
        })
    }

    val queued = fifo.outbox.values.count { it.state == OutState.QUEUED }; val failed = fifo.outbox.values.count { it.state == OutState.FAILED }
    // A notice starting with the warning sign counts as a failure for the subtitle colour.
    val noticeIsWarn = notice?.startsWith("⚠") == true
    // Earlier cases win. Example: a running reply with 2 queued shows the running text with the
    // count of 2, even if some sends have failed or a notice is up. The message count shows only
    // when no status text is set.
    val footerStatus = when { sending && queued > 0 -> "回复中…（$queued 条排队）"; sending -> "回复中…"; loadingHistory.value -> "加载历史…"
        failed > 0 -> "$failed 条发送失败，点消息可重发"; notice != null -> notice
        else -> status.value ?: "${messages.size} 条消息" }
    ScreenScaffold(scrollState = listState) { paddingValues ->
        ChatScreenContent(
            title = title, subtitle = footerStatus, busy = sending, unread = 0, hasFailed = failed > 0 || noticeIsWarn,
            scheme = cc, onBack = onBack, onTitle = onOpenFiles, onMenu = onOpenSettings,
            errorText = status, pullConnection = pullConnection, listState = listState, outbox = fifo,
            inputState = inputState, canSend = !commandBusy, onSubmit = onCommand,
            // A real send dismisses the command notice and follows the new bubble to the bottom.
            onSent = { onDismissNotice(); scope.launch { chatFlowPullRefresh(listState) } },
            api = api, list = messages, loadingOlder = loadingHistory,
            localIdSeq = localIdSeq, localAppendSeq = localAppendSeq, contentPadding = paddingValues,
        )
    }
}

@Composable
private fun NewestMarker() {
    Text("上滑到底看新消息", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(6.dp), textAlign = TextAlign.Center)
}

// compose state 的读写
private fun MutableState<Boolean>.readFlag(): Boolean = value
private fun MutableState<Boolean>.writeFlag(value: Boolean) { this.value = value }
private fun MutableState<String?>.readText(): String? = value
private fun MutableState<String?>.setStatus(value: String?) { this.value = value }
private fun MutableState<Int>.readInt(): Int = value
private fun MutableState<Int>.writeInt(value: Int) { this.value = value }
private fun MutableState<Long>.readLong(): Long = value
private fun MutableState<Long>.writeLong(value: Long) { this.value = value }
private fun MutableState<Int>.readCount(): Int = value
private fun MutableState<Int>.writeCount(value: Int) { this.value = value }
private fun MutableState<Boolean>.readToggle(): Boolean = value
private fun MutableState<Boolean>.writeToggle(value: Boolean) { this.value = value }
private fun MutableState<Float>.readFloat(): Float = value
private fun MutableState<Float>.writeFloat(value: Float) { this.value = value }

/**
 * 把服务器最新时间线合并进本地 state：
 *  - 服务器有的：原样显示真实 id，排在最前。
 *  - 本地占位（id <= 0）若在服务器结果里有同 role+content 且 id 新于本地已有最新真实 id 的副本，
 *    视为已落库，去掉占位。
 *  - 服务器没有的占位：原样保留。
 * 返回列表是否有变化。
 */
internal fun SnapshotStateList<ChatMessage>.mergeTimeline(fetched: List<ChatMessage>): Boolean {
    // The id of the last real row by position, not the largest id; -1 when no real row is loaded
    // yet.
    val lastRealId = this.lastOrNull { it.id > 0 }?.id ?: -1L
    val keptHidden = ArrayList<ChatMessage>(size + fetched.size)
    // Rows with real ids are skipped in this loop, since the fetched page replaces them.
    outer@ for (h in this) {
        if (h.id > 0) continue
        for (f in fetched) {
            // A placeholder is dropped when the page holds the same role and content under an id
            // newer than lastRealId. Example: list [10, 11, -1 user "hi"] and page [10, 11, 12
            // user "hi"] drop -1, which gives [10, 11, 12].
            if (f.id > lastRealId && f.role == h.role && f.content == h.content) continue@outer
        }
        keptHidden.add(h)
    }
    // Surviving placeholders follow the whole fetched page, so unsent rows stay at the bottom.
    keptHidden.addAll(0, fetched)
    // Compares element by element with equality; an unchanged result returns false and leaves the
    // list untouched.
    val changed = keptHidden.size != size || keptHidden.indices.any { keptHidden[it] != this[it] }
    if (!changed) return false
    clear()
    addAll(keptHidden)
    return true
}

private fun loadTimeline(
    api: HermesApi,
    sid: String,
    gen: Int,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    onReply: (String) -> Unit,
    sessionTokens: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>,
    countAtSend: MutableState<Int>,
) {
    loading.writeFlag(true)
    api.deviceTimeline(sid, gen) { items, seen, err ->
        scope.launch {
            if (seen != null) onReply(seen)
            if (err != null) { status.setStatus(err) }
            else { if (sessionTokens.mergeTimeline(items.orEmpty())) countAtSend.writeInt(sessionTokens.count { it.id > 0 }) }
            loading.writeFlag(false)
        }
    }
}

private fun pullRefreshAction(
    scope: CoroutineScope,
    api: HermesApi,
    sid: String,
    gen: Int,
    loading: MutableState<Boolean>,
    onReply: (String) -> Unit,
    sessionTokens: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>,
    countAtSend: MutableState<Int>,
    listState: TransformingLazyColumnState,
) {
    loadTimeline(api, sid, gen, loading, scope, onReply, sessionTokens, status, countAtSend)
    scope.launch { listState.scrollToItem(0) }
}

// 这轮发送成功：标记 DONE 并回调 onServerSessionId。仅 seq 对得上才处理，且仅当前会话才动 UI。
internal fun onSendOk(
    outbox: DeviceOutbox, onServerSessionId: (String?) -> Unit, isCurrent: () -> Boolean,
    messages: SnapshotStateList<ChatMessage>, nextId: MutableState<Long>,
    localAppendSeq: MutableState<Int>, status: MutableState<String?>,
    id: Long, seq: Int, out: String?, sid: String?,
) {
    // A result from an older dispatch, including one cut off by the timeout, carries a generation
    // other than liveGen and is ignored.
    if (seq != outbox.liveGen) return
    // The entry must still be SENDING, so a duplicate success, or a success after a failure, does
    // nothing.
    val cur = outbox.outbox[id]; if (cur == null || cur.state != OutState.SENDING) return
    // Frees the in-flight slot only if it still belongs to this entry.
    if (outbox.inFlight == id) { outbox.inFlight = null; outbox.currentCall = null }
    outbox.outbox[id] = cur.copy(state = OutState.DONE, error = null)
    // The bump wakes the pump, so the next queued entry goes out.
    outbox.pumpTick++
    onServerSessionId(sid)
    // onServerSessionId runs for any session; the screen state changes only for the current one.
    if (!isCurrent()) return
    // A non-blank reply becomes a local assistant row with the next negative id; a later merge
    // drops it once the page holds the same role and content.
    if (!out.isNullOrBlank()) {
        messages.add(ChatMessage(nextId.readLong(), "assistant", out))
        nextId.writeLong(nextId.readLong() - 1)
        localAppendSeq.writeInt(localAppendSeq.readInt() + 1)   // 这条回复非空 → 计入
    } else if (status.readText() == null) {
        status.setStatus("这一轮没有内容返回")  // 空响应给点提示
    }
}

// 这轮发送失败：网络错且未重试过 → 重排一次（QUEUED 并标记 retried，不无限重试）；
// 否则 → FAILED 留待手动重发。isCurrent 只管状态栏。
internal fun onSendFail(
    outbox: DeviceOutbox, isCurrent: () -> Boolean, status: MutableState<String?>,
    id: Long, seq: Int, err: String?, isNetwork: Boolean,
) {
    // Uses the same generation and SENDING checks as onSendOk, so a late or duplicate failure is
    // ignored.
    if (seq != outbox.liveGen) return
    val cur = outbox.outbox[id]; if (cur == null || cur.state != OutState.SENDING) return
    if (outbox.inFlight == id) { outbox.inFlight = null; outbox.currentCall = null }
    // Example: the first network failure requeues the entry with retried set; a second network
    // failure, or any other error, marks the entry FAILED.
    if (isNetwork && !cur.retried) {
        outbox.outbox[id] = cur.copy(state = OutState.QUEUED, error = err, retried = true)
    } else {
        outbox.outbox[id] = cur.copy(state = OutState.FAILED, error = err)
        if (isCurrent()) status.setStatus(err)
    }
    // Bumped in both branches, so the pump either resends the requeued entry or moves on to the
    // next one.
    outbox.pumpTick++
}

// 手动重发失败条：重置 FAILED → QUEUED（清 retried，重新给一次自动重试机会）。
private fun retrySend(
    outbox: DeviceOutbox, status: MutableState<String?>, id: Long,
) {
    val cur = outbox.outbox[id]
    // Only FAILED entries can be retried; taps on entries in other states are ignored.
    if (cur == null || cur.state != OutState.FAILED) return
    outbox.outbox[id] = cur.copy(state = OutState.QUEUED, error = null, retried = false)
    // The check keeps the queue free of duplicate ids.
    if (!outbox.queue.contains(id)) outbox.queue.add(id)
    status.setStatus(null)
    outbox.pumpTick++
}

private fun send(
    input: TextFieldState, busy: Boolean, outbox: DeviceOutbox, sending: Boolean,
    runLocal: (LocalCommand) -> Unit, wake: () -> Unit,
    messages: SnapshotStateList<ChatMessage>,
    status: MutableState<String?>, nextId: MutableState<Long>, localAppendSeq: MutableState<Int>,
) {
    // Whitespace-only input does nothing and stays in the field.
    val txt = input.text.toString().trim(); if (txt.isEmpty()) return
    // 本机命令：不进发送队列。忙、回复中或队列里还有排队消息时拒绝。
    parseLocalCommand(txt)?.let { cmd ->
        input.clearText()
        // The command text has already been cleared, so a refused command must be typed again.
        if (busy) { status.setStatus("上一个命令还在执行，稍等一下再用 new / compress"); return }
        // Queued entries block a command too, so /new or /compress never runs while earlier
        // messages still wait to be sent.
        val bgBusy = outbox.queue.any { outbox.outbox[it]?.state == OutState.QUEUED }
        if (sending || bgBusy) {
            status.setStatus("还有消息没发完（回复中/排队），等清空再用 new / compress"); return
        }
        status.setStatus(null); runLocal(cmd); return
    }
    // 正在新建/压缩会话时不发送。
    if (busy) { status.setStatus("正在新建/压缩会话，稍等一下再发"); return }
    // Unlike a command, a refused plain message keeps its text in the field; the input is cleared
    // only here, once the text will be queued.
    input.clearText(); wake(); status.setStatus(null)
    // 乐观正文先上屏，用本地递减的隐藏 id。
    val hid = nextId.readLong(); nextId.writeLong(hid - 1)
    messages.add(ChatMessage(hid, "user", txt))
    // The bump lets a poll that was already in flight discard its snapshot, which does not yet
    // contain this row.
    localAppendSeq.writeCount(localAppendSeq.readCount() + 1)
    // 入队列（不直发），由 pump 发送。
    outbox.outbox[hid] = OutItem(hid, txt, OutState.QUEUED)
    if (!outbox.queue.contains(hid)) outbox.queue.add(hid)
    // Bumping pumpTick restarts the pump effect, which sends this entry at once if nothing is in
    // flight.
    outbox.pumpTick++
}
