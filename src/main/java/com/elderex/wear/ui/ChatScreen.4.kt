package com.elderex.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.ChatMessage

@Composable
private fun MessageCard(message: ChatMessage, item: OutItem? = null, onRetry: (Long) -> Unit = {}) {
    val cs = MaterialTheme.colorScheme
    val isUser = message.role == "user"
    // 长消息默认只显示开头，点一下展开全文
    var expanded by remember(message.content) { mutableStateOf(false) }
    val long = message.content.length > 300
    // The threshold and preview length differ: a 301-char message collapses to its first 60 chars
    // plus " …".
    val shown = if (long && !expanded) message.content.take(60) + " …" else message.content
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
                isUser -> "你"
                // Cron is checked before toolName, so a cron message that also has a tool name
                // shows the job label.
                message.kind == "cron" -> "定时 · " + (message.job ?: "任务")
                message.toolName != null -> "Hermes · " + message.toolName
                else -> "Hermes"
            }
            Text(who, style = MaterialTheme.typography.labelSmall,
                color = if (isUser) cs.onPrimaryContainer else cs.onSurfaceVariant,
                maxLines = 1)
            // 出站状态行：显示这条消息当前的发送进度
            val outLine = when (item?.state) {
                OutState.QUEUED -> "排队中…"
                OutState.SENDING -> "回复中…"
                OutState.DONE -> "已完成"
                // 失败行可点，点击重发
                OutState.FAILED -> "发送失败：${item?.error ?: "未知错误"}，点这里重发"
                else -> null
            }
            if (outLine != null) {
                // Only the FAILED line is clickable, and the retry passes the message id.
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
                Text("（这一轮在服务端被中断，没有留下回复）", color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            } else {
                MarkdownBody(shown)
            }
            if (long) {
                // The count is content.length in UTF-16 units, so emoji or surrogate pairs count
                // as two.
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
