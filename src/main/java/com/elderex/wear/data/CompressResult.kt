/*
 * Immutable token and message counts measured before and after a conversation compression.
 */
package com.elderex.wear.data

data class CompressResult(
  val tokensBefore: Int,
  val tokensAfter: Int,
  val messagesBefore: Int,
  val messagesAfter: Int,
  val compressedSessionId: String?,
  val persisted: Boolean?,
)
