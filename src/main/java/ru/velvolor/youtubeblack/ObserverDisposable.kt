/*
 * Turns lifecycle observer removal into a Compose disposable result, so ending the
 * DisposableEffect detaches the observer from that lifecycle.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
