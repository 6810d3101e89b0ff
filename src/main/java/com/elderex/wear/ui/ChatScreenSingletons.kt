/*
 * Holds a single spacer-item composable in an object, so every caller that passes it into a
 * TransformingLazyColumn item shares one lambda instance instead of creating a new one at each
 * use.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnItemScope

object ChatScreenSingletons {
    // Full-width 1dp spacer item for the chat list.
    internal val spacerItem: @Composable TransformingLazyColumnItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().height(1.dp))
    }
}
