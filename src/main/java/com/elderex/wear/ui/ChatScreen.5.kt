package com.elderex.wear.ui

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import com.elderex.wear.data.VoiceRecorder
import kotlinx.coroutines.delay

// 底栏：语音按钮、输入框、发送/停止按钮
@Composable
private fun ChatDock(
    input: TextFieldState,
    busy: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    transcribe: (ByteArray, (String, String) -> Unit) -> Unit = { _, _ -> },
    onVoiceHint: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val dockScope = rememberCoroutineScope()
    val isRecording = remember { mutableStateOf(false) }
    val isTranscribing = remember { mutableStateOf(false) }
    val recorderHolder = remember { mutableStateOf<VoiceRecorder?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onVoiceHint(if (granted) "已授权，点麦克风开始录音" else "未授麦克风权限")
    }
    // When the dock leaves composition, any recording in progress is cancelled and the recorder
    // dropped, so the microphone is not left open.
    DisposableEffect(Unit) {
        onDispose {
            recorderHolder.value?.cancel()
            recorderHolder.value = null
        }
    }
    // 录音上限 58 秒，超时自动转写
    LaunchedEffect(isRecording.value) {
        // The effect is keyed on isRecording. When the flag goes false, the pending delay is
        // cancelled, and each new recording starts a fresh 58 s timer.
        if (!isRecording.value) return@LaunchedEffect
        delay(58_000)
        dockScope.finishVoice(
            recorderHolder = recorderHolder,
            isRecording = isRecording,
            isTranscribing = isTranscribing,
            onVoiceHint = onVoiceHint,
            transcribe = transcribe,
            input = input,
        )
    }
    val inputEmpty = input.text.isEmpty()
    // The button stops the run only while busy with an empty input. Typing text while busy turns
    // it back into a send button.
    val stopMode = busy && inputEmpty
    Row(
        modifier = modifier
            .fillMaxWidth(HermesUi.dockWidthFraction)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = HermesUi.dockBottomPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 语音：按住说话，松手自动转写
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Recording takes colour priority over transcribing. The icon tint below
                        // uses the same order.
                        isRecording.value -> colorScheme.errorContainer
                        isTranscribing.value -> colorScheme.primaryContainer
                        else -> colorScheme.surfaceContainerHigh
                    }
                )
                .pointerInput(isRecording.value, isTranscribing.value) {
                    detectTapGestures(
                        onPress = {
                            if (isTranscribing.value) return@detectTapGestures
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO,
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // This press does not record. The permission result only shows a
                                // hint, and the user must press again once access is granted.
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                return@detectTapGestures
                            }
                            val recorder = recorderHolder.value ?: VoiceRecorder(context).also {
                                recorderHolder.value = it
                            }
                            val path = recorder.start()
                            if (path == null) {
                                isRecording.value = false
                                onVoiceHint("录音启动失败")
                                return@detectTapGestures
                            }
                            isRecording.value = true
                            onVoiceHint("录音中…松手自动转写")
                            try {
                                // The finally block runs both on finger release and when the press
                                // is cancelled, so the recording is finished either way.
                                awaitRelease()
                            } finally {
                                // This finishes only while recording is still flagged. Other
                                // paths, such as the 58 s timeout, may already have ended it.
                                if (isRecording.value) {
                                    dockScope.finishVoice(
                                        recorderHolder = recorderHolder,
                                        isRecording = isRecording,
                                        isTranscribing = isTranscribing,
                                        onVoiceHint = onVoiceHint,
                                        transcribe = transcribe,
                                        input = input,
                                    )
                                }
                            }
                        }
                    )
                },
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
            AndroidView(
                factory = { viewContext ->
                    EditText(viewContext).apply {
                        // The native EditText background is removed so that only the rounded
                        // Compose Box behind it is drawn.
                        background = null
                        setPadding(0, 0, 0, 0)
                        setSingleLine(true)
                        includeFontPadding = false
                        gravity = Gravity.CENTER_VERTICAL
                        inputType = InputType.TYPE_CLASS_TEXT
                        imeOptions = EditorInfo.IME_ACTION_SEND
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
                                    // A null Editable is treated as empty text.
                                    val current = s?.toString().orEmpty()
                                    // The guard breaks the echo loop. Writing to input triggers
                                    // update, which calls setText, which fires this watcher again.
                                    // After that second pass the texts match, so nothing more is
                                    // written.
                                    if (current != input.text.toString()) {
                                        input.edit { replace(0, length, current) }
                                    }
                                }
                            }
                        )
                        // Any editor action sends, and returning true consumes it so the keyboard
                        // does not run its own default action.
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
                        // Only replace the view's text when the state differs. This way normal
                        // typing, where the two already match, keeps the user's caret and
                        // selection.
                        view.setText(state)
                        // setText puts the caret at position 0, so move it to the end of the new
                        // text.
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
