/*
 * Send status values held by each OutItem in the outbox history.
 */
package com.elderex.wear.ui

internal enum class OutState { QUEUED, SENDING, DONE, FAILED }
