/*
 * Removes a lifecycle event observer from its lifecycle when the Compose effect that returned this
 * result is disposed.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Снять lifecycle-обсервер вкладки при уходе. */
private class LifecycleObserverDisposable(
    private val libraryLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        libraryLifecycle.removeObserver(observer)
    }
}
