/*
 * Holds the settings screen's two button-label composables and a wrapper lambda that lays out
 * caller-supplied content, all as object properties so each lambda is created once and reused.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.wear.compose.material3.Text

object SettingsScreenSingletons {
    internal val buttonSaveAndTest: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u5b58\u5e76\u6d4b\u8bd5")
    }

    internal val buttonBack: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de")
    }

    // Wraps the inner content in a full-size box, aligned center-start.
    internal val innerBox: @Composable (@Composable () -> Unit) -> Unit = { inner ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            // The content is called once inside the box, so it takes the box's full size and
            // center-start alignment.
            inner()
        }
    }
}
