/*
 * Draws a screen's header: one row holding an optional back button, a centred title with an
 * optional subtitle, and an optional menu button, followed by a strip that fades from the
 * background colour to transparent. Each button is composed only when its callback is non-null,
 * and the title column takes whatever width the buttons leave. BarButton draws both buttons from
 * the same circle style. Sizes come from HermesUi, and colours come from the current
 * MaterialTheme.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

// 顶栏：返回键、标题（可点）+ 副标题、菜单键；下方一道渐隐把列表内容淡入。
@Composable
fun HermesTopBar(
    title: String,
    subtitle: String? = null,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onBack: (() -> Unit)? = null,
    onTitle: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
) {
    // The colour scheme is read once so that the title text and the fade strip use the same theme
    // instance.
    val cs = MaterialTheme.colorScheme
    // heightIn keeps at least HermesUi.topBarClearance of height whether or not a subtitle row is
    // present. The top padding moves the row down before the buttons are placed.
    Column(Modifier.fillMaxWidth().heightIn(min = HermesUi.topBarClearance).padding(top = HermesUi.topBarTopPadding)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No placeholder is left when onBack is null, so the title column gets that width and
            // its centre moves towards the missing side.
            if (onBack != null) BarButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            // weight(1f) gives this column all width the buttons do not use. The clickable
            // modifier is added only when onTitle is set, so a title with no callback has no click
            // semantics and shows no ripple.
            Column(
                modifier = Modifier.weight(1f).then(if (onTitle != null) Modifier.clickable(onClick = onTitle) else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With maxLines = 1 and an ellipsis, a long title is cut on one line and does not
                // make the bar taller.
                Text(title, color = cs.onSurface, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                // When the subtitle is null its Text is left out entirely, and the bar's height
                // then rests on the title and the heightIn minimum.
                if (subtitle != null) {
                    Text(subtitle, color = subtitleColor, style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            }
            if (onMenu != null) BarButton(Icons.Filled.MoreVert, "菜单", onMenu)
        }
        // The strip comes after the Row inside the Column, so it adds HermesUi.topBarFade of
        // height below the buttons. Its top colour is the theme background, which makes it join
        // the bar's area without an edge.
        Box(Modifier.fillMaxWidth().height(HermesUi.topBarFade)
            .background(Brush.verticalGradient(listOf(cs.background, Color.Transparent))))
    }
}

/**
 * Builds a circular button of HermesUi.backButtonSize. Clipping comes before the background and
 * clickable modifiers, so both the fill and the press ripple are round.
 */
@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(HermesUi.backButtonSize).clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label becomes the content description, which is what the tests use to find "返回"
        // (back) and "菜单" (menu). The icon is fixed at 16 dp inside the circle.
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
}
