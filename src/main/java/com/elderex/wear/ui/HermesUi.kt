package com.elderex.wear.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─── HermesUi — shared layout constants for the screens.
object HermesUi {
    val TopBarTopPadding: Dp = 20.dp
    val TopBarFade: Dp = 6.dp
    val BackButtonSize: Dp = 30.dp
    /**
     * Top inset that keeps list content clear of the top bar.
     */
    val TopBarClearance: Dp = 56.dp
    val ItemSpacing: Dp = 4.dp
    val ListBottomPadding: Dp = 28.dp
    val DockBottomPadding: Dp = 12.dp
    val DockClearance: Dp = 56.dp
    /**
     * Dock width as a fraction of the available width.
     */
    val DockWidthFraction: Float = 0.72f
}
