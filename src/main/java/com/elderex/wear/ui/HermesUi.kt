/*
 * Fixed sizes shared by the screen layouts; every value is in Dp except dockWidthFraction, which
 * is a plain Float ratio.
 */
package com.elderex.wear.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─── HermesUi — shared layout constants for the screens.
object HermesUi {
    val topBarTopPadding: Dp = 20.dp
    val topBarFade: Dp = 6.dp
    val backButtonSize: Dp = 30.dp
    val topBarClearance: Dp = 56.dp
    val itemSpacing: Dp = 4.dp
    val listBottomPadding: Dp = 28.dp
    val dockBottomPadding: Dp = 12.dp
    val dockClearance: Dp = 56.dp
    val dockWidthFraction: Float = 0.72f
}
