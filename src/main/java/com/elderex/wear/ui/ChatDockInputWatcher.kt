/*
 * Mirrors an Android EditText's text into a Compose TextFieldState after each change, using only
 * afterTextChanged.
 */
package com.elderex.wear.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.foundation.text.input.TextFieldState

/** 把 EditText 的文字同步到 [input]，内容相同时不改。 */
class ChatDockInputWatcher(private val input: TextFieldState) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as empty text, which clears the state.
        val text = s?.toString().orEmpty()
        // Equal text is skipped so no redundant edit reaches the state.
        if (text != input.text.toString()) {
            input.edit {
                // Replacing the full range leaves the state exactly equal to the view's text.
                replace(0, length, text)
            }
        }
    }
}
