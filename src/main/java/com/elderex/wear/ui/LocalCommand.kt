package com.elderex.wear.ui

// ── Local commands: handled inside the app rather than sent as a message ─────

internal sealed interface LocalCommand {
    data class New(val title: String?) : LocalCommand       // null title = no title given
    /**
     * null focus = no focus given.
     */
    data class Compress(val focus: String?) : LocalCommand
}
