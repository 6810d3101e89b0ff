/*
 * Keeps the local-files screen's fixed hint and button-label composables as properties of a single
 * object, so each lambda is built once and shared. The three hints run in a TransformingLazyColumn
 * item scope and hand an escaped string to HintText; the four buttons run in a RowScope and show a
 * Text label.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnItemScope
import androidx.wear.compose.material3.Text

object LocalFilesScreenSingletons {
    /**
     * Hint texts are stored as Unicode escapes, so changing the wording means editing the escape
     * sequences.
     */
    internal val hintLoading: @Composable TransformingLazyColumnItemScope.() -> Unit = {
        HintText("\u8f7d\u5165\u4e2d\u2026")
    }

    internal val hintEmpty: @Composable TransformingLazyColumnItemScope.() -> Unit = {
        HintText("\u8fd8\u6ca1\u6709\u4e0b\u8f7d\u8fc7\u6587\u4ef6")
    }

    internal val hintTapFile: @Composable TransformingLazyColumnItemScope.() -> Unit = {
        HintText("\u70b9\u6309\u6587\u4ef6\u5361\u7247\uff1aAPK \u53ef\u76f4\u63a5\u5b89\u88c5")
    }

    /**
     * The RowScope receiver matches the content slot of a Wear Material3 button.
     */
    internal val buttonInstall: @Composable RowScope.() -> Unit = {
        Text("\u5b89\u88c5")
    }

    internal val buttonOpen: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00")
    }

    internal val buttonDelete: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val buttonCancel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
