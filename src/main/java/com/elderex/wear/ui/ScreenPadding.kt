package com.elderex.wear.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Returns padding that keeps content off the curved rim of round watches.
 *
 * Strategy: percentage of the screen height/width, capped.
 *  - top: 13% of the screen height, at most 34 dp
 *  - side: 5.2% of the screen width, at most 20 dp
 *  - bottom: same as top, plus [bottomExtra]
 *
 * @param bottomExtra additional bottom padding (e.g. for nav bars)
 */
@Composable
fun watchSafePadding(bottomExtra: Dp = 0.dp): PaddingValues {
    val cfg = LocalConfiguration.current
    val heightDp = cfg.screenHeightDp
    val widthDp = cfg.screenWidthDp

    // A 192 dp tall screen gets 24.96 dp; the 34 dp cap applies only from about 262 dp upward.
    val top = (heightDp * 0.13f).coerceAtMost(34f).dp
    // A 192 dp wide screen gets about 10 dp; the 20 dp cap needs about 385 dp of width.
    val side = (widthDp * 0.052f).coerceAtMost(20f).dp

    return PaddingValues(
        start = side,
        top = top,
        end = side,
        bottom = top + bottomExtra,
    )
}
