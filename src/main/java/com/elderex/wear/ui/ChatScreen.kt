package com.elderex.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.Prefs
import com.elderex.wear.data.SessionInfo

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
    // All leading slashes are stripped, and the second trim allows "/ new". For example, "  //New
    // Chat " gives name "new" and arg "Chat".
    val s = raw.trim().trimStart('/').trim()
    val name = s.substringBefore(' ').lowercase()
    // Without a space the argument is empty, which then becomes null.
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
    // Work launched on this scope outlives chat restarts but is cancelled when ChatScreen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the server address or API key changes.
    val api =
        remember(
            prefs.serverUrl,
            prefs.apiKey,
        ) { HermesApi(prefs.serverUrl, prefs.apiKey) }
    // This is read once, so later changes to prefs.deviceId are not picked up by this screen.
    val deviceId = remember { prefs.deviceId }
    val outbox = remember { DeviceOutbox() }
    val serverSession = remember { mutableStateOf(session) }
    val resolving = remember { mutableStateOf(session == null) }
    val resolveErr = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val chatKey = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }

    // This runs once when the screen enters composition. A later change to session is not seen
    // here, and retries go through the ResolvingScreen callback.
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
            // Only the resolving screen is composed here. Once serverSession is set, the screen
            // recomposes and reaches the chat.
            return
        }

    // Keyed on the chat key so that a new or switched session starts with fresh chat state.
    val currentKey = chatKey.value
    // Changing chatKey throws away all state remembered inside this block and rebuilds ChatFlow.
    // outbox, busy and notice sit outside the block, so they carry over to the next chat.
    key(deviceId, currentKey) {
        val liveTitle = active.title

        ChatFlow(
            api = api,
            deviceId = deviceId,
            activeTitle = liveTitle,
            outbox = outbox,
            scope = scope,
            belongsToCurrentChat = { currentKey == chatKey.value },
            busy = busy.value,
            notice = notice.value,
            onClearNotice = { notice.value = null },
            onLocal = { cmd ->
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
                        )
                }
            },
            onSessionId = { rid ->
                val typed = serverSession.value
                if (rid != null && typed != null && rid != typed.id) {
                    // The server reports a different session id: adopt it and restart the chat state.
                    serverSession.value = typed.copy(id = rid)
                    // Bumping the key restarts the chat state. Callbacks from the old chat still
                    // hold the previous currentKey, so belongsToCurrentChat returns false for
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
