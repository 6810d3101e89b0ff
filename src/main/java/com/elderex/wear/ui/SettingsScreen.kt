/*
 * Shows a settings screen where the user edits a server URL and API key, saves them into Prefs and
 * checks the connection. Edits live in local Compose state until the save button copies them into
 * Prefs. A HermesApi is then built from those saved values, and its ping callback writes the
 * result into a status line at the bottom of the list. The same listState is passed to both
 * ScreenScaffold and TransformingLazyColumn, so the scaffold follows the list's scrolling.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonGroup
import androidx.wear.compose.material3.Card
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import com.elderex.wear.data.HermesApi
import com.elderex.wear.data.Prefs
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(prefs: Prefs, onDone: () -> Unit) {
    // The ping callback sets status inside this scope's launch, so the state change runs in the
    // screen's coroutine scope rather than directly on whichever thread invokes the callback.
    val scope = rememberCoroutineScope()
    // Seeded from Prefs only on first composition; typing changes this copy alone, and Prefs is
    // untouched until save.
    var url by remember { mutableStateOf(prefs.serverUrl) }
    var key by remember { mutableStateOf(prefs.apiKey) }
    // Null means no test has run yet, so the status item is left out of the list.
    var status by remember { mutableStateOf<String?>(null) }
    val listState = rememberTransformingLazyColumnState()
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    val errorColor = MaterialTheme.colorScheme.error

    // Prefs is written before HermesApi is built from it, so the ping tests exactly what was just
    // saved.
    val onSaveAndTest: () -> Unit = {
        prefs.serverUrl = url
        prefs.apiKey = key
        status = "测试中…"
        HermesApi(prefs.serverUrl, prefs.apiKey).ping { ok, msg ->
            scope.launch {
                // The failure text's leading word is the prefix the status Text checks to choose
                // the error colour, so changing one means changing the other.
                status = if (ok) "连接成功（$msg）" else "失败：$msg"
            }
        }
    }

    ScreenScaffold(scrollState = listState) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HermesTopBar(
                title = "设置",
                subtitle = prefs.serverUrl
                    .removePrefix("http://")
                    .removePrefix("https://"),
                onBack = onDone,
            )

            // weight(1f) gives the list all the height left below the top bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // clipToBounds stops items that scroll past the top from drawing over the top bar.
                TransformingLazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds(),
                    contentPadding = PaddingValues(
                        top = 2.dp,
                        bottom = HermesUi.listBottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(HermesUi.itemSpacing),
                ) {
                    // Each edit to this field updates url, which recomposes the card with the new
                    // value.
                    item {
                        InputCard(
                            label = "服务器地址",
                            value = url,
                            onValueChange = { url = it },
                        )
                    }
                    item {
                        InputCard(
                            label = "API Key",
                            value = key,
                            onValueChange = { key = it },
                        )
                    }
                    item {
                        ButtonGroup(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Weights 1.6 and 1 give this button about 62% of the row's width, as
                            // 1.6 / 2.6 ≈ 0.62.
                            Button(
                                onClick = onSaveAndTest,
                                modifier = Modifier.weight(1.6f),
                                content = SettingsScreenSingletons.buttonSaveAndTest,
                            )
                            // Leaves without saving, so any unsaved edits to url and key are
                            // dropped.
                            Button(
                                onClick = onDone,
                                modifier = Modifier.weight(1f),
                                content = SettingsScreenSingletons.buttonBack,
                            )
                        }
                    }
                    // The text is added as its own list item only after the first save-and-test
                    // tap.
                    status?.let { s ->
                        item {
                            // Uses the error colour only when the text starts with the failure
                            // prefix set in onSaveAndTest; the in-progress and success texts use
                            // the muted colour.
                            Text(
                                text = s,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (s.startsWith("失败")) errorColor else mutedColor,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                        }
                    }
                }
            }

        }
    }
}

/**
 * Shows a card with a small muted label above a single-line text field, whose value is owned by
 * the caller and changed only through onValueChange.
 */
@Composable
private fun InputCard(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primaryColor = MaterialTheme.colorScheme.primary

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = mutedColor,
            )
            // The decorationBox draws only the bare field, with no placeholder or border, and
            // heightIn keeps it at least 26dp tall even when empty.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = onSurface, fontSize = 12.sp),
                cursorBrush = SolidColor(primaryColor),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 26.dp),
                decorationBox = { innerTextField -> innerTextField() },
            )
        }
    }
}
