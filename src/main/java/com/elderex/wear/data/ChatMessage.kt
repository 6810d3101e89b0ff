/*
 * Immutable record of one chat entry, with optional tool, job and session tags.
 */
package com.elderex.wear.data

data class ChatMessage(
  val id: Long,
  val role: String,
  val content: String,
  val toolName: String? = null,
  val kind: String = "chat",
  val job: String? = null,
  val sessionId: String? = null,
)
