/*
 * Compose disposal result that destroys the held speech recognizer helper when its effect leaves
 * composition or restarts.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.util.SpeechRecognizerHelper

private class DialogSpeechHelperDisposable(
    private val dialogSpeechHelper: SpeechRecognizerHelper
) : DisposableEffectResult {
    override fun dispose() {
        dialogSpeechHelper.destroy()
    }
}
