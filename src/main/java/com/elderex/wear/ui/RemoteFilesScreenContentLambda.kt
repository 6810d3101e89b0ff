package com.elderex.wear.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnState
import androidx.wear.compose.material3.ColorScheme
import com.elderex.wear.data.FilesApi
import com.elderex.wear.data.RemoteFile
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's state so it can be passed as a four-argument content lambda; every held value
 * is forwarded unchanged.
 */
class RemoteFilesScreenContentLambda(val text: String, val colorScheme: ColorScheme, val onAction: () -> Unit, val flag: MutableState<Boolean?>, val api: FilesApi, val dir: File, val scope: CoroutineScope, val loading: MutableState<Boolean?>, val error: MutableState<String?>, val notice: MutableState<String?>, val files: SnapshotStateList<RemoteFile?>, val states: SnapshotStateMap<String?, out FileState?>, val listState: TransformingLazyColumnState, val context: Context, val extra: MutableState<Any?>) : Function4<BoxScope?, PaddingValues?, Composer?, Int?, Any?> {
    override fun invoke(boxScope: BoxScope?, paddingValues: PaddingValues?, composer: Composer?, changed: Int?): Any? {
        // Held values come first, then box scope, padding, composer and changed flags;
        // remoteFilesScreenContent's parameter order must match this.
        return remoteFilesScreenContent(this.text, this.colorScheme, this.onAction, this.flag, this.api, this.dir, this.scope, this.loading, this.error, this.notice, this.files, this.states, this.listState, this.context, this.extra, boxScope, paddingValues, composer, changed);
    }
}
