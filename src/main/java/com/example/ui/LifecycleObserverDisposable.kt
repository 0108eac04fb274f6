/*
 * Lets a Compose DisposableEffect undo an observer registration: dispose removes the observer from
 * the owner's lifecycle.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
