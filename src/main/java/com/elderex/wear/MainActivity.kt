/*
 * Builds the watch app's single activity: it creates one Prefs object and hands it to a
 * swipe-to-dismiss navigation host whose routes are string names. Chat is the start route. The
 * session list stores the chosen session in state held by WearApp, then opens the session route,
 * which reads it. On first launch, settings are pushed over chat when Prefs reports that an API
 * key is needed.
 */
package com.elderex.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import com.elderex.wear.data.Prefs
import com.elderex.wear.data.SessionInfo
import com.elderex.wear.ui.ChatScreen
import com.elderex.wear.ui.LocalFilesScreen
import com.elderex.wear.ui.RemoteFilesScreen
import com.elderex.wear.ui.SessionListScreen
import com.elderex.wear.ui.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate from the application context and shared by every screen that
        // takes prefs.
        val prefs = Prefs(applicationContext)
        setContent {
            // Keep the system density but pin the font scale to 1 so text
            // doesn't grow with the system font size setting.
            val current = LocalDensity.current
            CompositionLocalProvider(LocalDensity provides Density(current.density, 1f)) {
                WearApp(prefs)
            }
        }
    }
}

@Composable
private fun WearApp(prefs: Prefs) {
    val nav = rememberSwipeDismissableNavController()
    // The session a list card opened, handed to the "session" route.
    var picked by remember { mutableStateOf<SessionInfo?>(null) }

    SwipeDismissableNavHost(
        navController = nav,
        startDestination = "chat",
    ) {
        // Back from the start chat pushes the session list rather than popping, since chat sits at
        // the bottom of the stack.
        composable("chat") {
            ChatScreen(
                prefs = prefs,
                onOpenFiles = { nav.navigate("files") },
                onOpenSettings = { nav.navigate("settings") },
                onBack = { nav.navigate("sessions") },
            )
        }
        composable("sessions") {
            SessionListScreen(
                prefs = prefs,
                onOpenSession = { picked = it; nav.navigate("session") },
                onOpenSettings = { nav.navigate("settings") },
                onOpenFiles = { nav.navigate("files") },
            )
        }
        // Reads picked as set by the list; it lives in remembered state, not in the route, so it
        // lasts as long as WearApp's composition.
        composable("session") {
            ChatScreen(
                prefs = prefs,
                session = picked,
                onOpenFiles = { nav.navigate("files") },
                onOpenSettings = { nav.navigate("settings") },
                onBack = { nav.popBackStack() },
            )
        }
        // The same back rule recurs below: popBackStack returns false when there is nothing to
        // pop, and then chat is opened instead.
        composable("files") {
            LocalFilesScreen(
                onOpenRemote = { nav.navigate("remote") },
                onBack = { if (!nav.popBackStack()) nav.navigate("chat") },
            )
        }
        composable("remote") {
            RemoteFilesScreen(
                prefs = prefs,
                onBack = { if (!nav.popBackStack()) nav.navigate("chat") },
            )
        }
        composable("settings") {
            SettingsScreen(
                prefs = prefs,
                onDone = { if (!nav.popBackStack()) nav.navigate("chat") },
            )
        }
    }

    // First-time setup: if no API key, go straight to settings
    LaunchedEffect(Unit) {
        // Runs once when WearApp first composes; settings land on top of chat, so its onDone pop
        // returns there.
        if (prefs.needsApiKeySetup) nav.navigate("settings")
    }
}
