/*
 * Keeps the device outbox's shared state as Compose snapshot state, with no logic of its own, so
 * any composable that reads a field recomposes when it is written, and all updates come from other
 * code.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import okhttp3.Call

/**
 * Device-wide outbox. [outbox] holds the pending entries by id; [queue] keeps
 * their send order.
 */
internal class DeviceOutbox {
    /**
     * Keyed by the same Long ids that queue lists; nothing here keeps the two in step, so callers
     * must update both together.
     */
    val outbox: SnapshotStateMap<Long, OutItem> = mutableStateMapOf()
    val queue: SnapshotStateList<Long> = mutableStateListOf()
    var inFlight by mutableStateOf<Long?>(null)
    var currentCall by mutableStateOf<Call?>(null)
    var sentAt by mutableStateOf(0L)
    var pumpTick by mutableStateOf(0)
    var dispatchGen by mutableStateOf(0)
    var liveGen by mutableStateOf(0)
}
