/*
 * Clears both loading flags and sets the error to err, or to a default message when err is null.
 */
package com.elderex.wear.ui

import androidx.compose.runtime.MutableState

internal fun finishRefresh(
    err: String?,
    loading: MutableState<Boolean>,
    firstLoad: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loading.value = false
    firstLoad.value = false
    error.value = err ?: "未知错误"
}
