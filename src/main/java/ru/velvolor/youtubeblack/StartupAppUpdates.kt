/*
 * Shows an in-app banner offering a newer app version, gated by a caller flag and a stored
 * "automatic" preference. The preference lives in a private SharedPreferences file.
 * rememberAutomaticAppUpdates mirrors it into Compose state through a change listener, and
 * setAutomaticAppUpdates writes it. StartupUpdateNoticeHost asks the controller to check each time
 * the screen reaches RESUMED while allowed, and it collects the controller's candidate. It draws
 * StartupUpdateOffer only while resumed, and the offer's buttons report back through opened or
 * postpone.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.awaitCancellation

@Composable
private fun rememberStartupUpdateController(): StartupUpdateController {
    val context = LocalContext.current.applicationContext
    // Uses the application context so the controller call is not bound to one activity; remember
    // keeps one instance per context across recompositions.
    return remember(context) { ProcessAppUpdates.controller(context) }
}

@Composable
fun rememberAutomaticAppUpdates(): Boolean {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("app-update-notices", Context.MODE_PRIVATE) }
    // Defaults to true when the key is absent, so automatic updates stay on until someone turns
    // them off.
    var automatic by remember(preferences) { mutableStateOf(preferences.getBoolean("automatic", true)) }
    DisposableEffect(preferences) {
        // The listener fires for every key in the file, so only changes to "automatic" are copied
        // into state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "automatic") automatic = preferences.getBoolean("automatic", true)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reads the value again after registering, so a write made between the first read and
        // registration is not lost.
        automatic = preferences.getBoolean("automatic", true)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return automatic
}

/**
 * apply writes in the background, and any listener registered by rememberAutomaticAppUpdates picks
 * up the new value and recomposes.
 */
fun setAutomaticAppUpdates(context: Context, enabled: Boolean) {
    context.getSharedPreferences("app-update-notices", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("automatic", enabled)
        .apply()
}

@Composable
fun StartupUpdateNoticeHost(
    enabled: Boolean,
    onDetails: (AppUpdateManifest) -> Unit,
    modifier: Modifier = Modifier,
    controller: StartupUpdateController = rememberStartupUpdateController(),
) {
    val automatic = rememberAutomaticAppUpdates()
    // Both flags must hold; for example, enabled=true with automatic=false gives no check and no
    // banner.
    val allowed = enabled && automatic
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val haptics = rememberUiHaptics()
    val candidate by controller.candidate.collectAsState()
    // Starts from the current state rather than waiting for the first event; the observer below
    // updates it on every event, so ON_PAUSE drops it below RESUMED and hides the banner.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Restarts whenever allowed changes; when it is false the effect ends at once, cancelling any
    // earlier loop.
    LaunchedEffect(controller, lifecycle, allowed) {
        if (!allowed) return@LaunchedEffect
        // Each entry into RESUMED runs checkOnce and then suspends until the lifecycle falls below
        // RESUMED, which cancels the block, so one check runs per resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            controller.checkOnce()
            awaitCancellation()
        }
    }
    // The local copy allows the null check to smart-cast and pins the callbacks to this manifest.
    val offer = candidate
    if (allowed && resumed && offer != null) {
        StartupUpdateOffer(
            manifest = offer,
            onDetails = {
                haptics.selection()
                controller.opened(offer)
                onDetails(offer)
            },
            onLater = { haptics.selection(); controller.postpone(offer) },
            modifier = modifier,
        )
    }
}

@Composable
fun StartupUpdateOffer(manifest: AppUpdateManifest, onDetails: () -> Unit, onLater: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 0.dp,
    ) {
        // FlowRow wraps the buttons onto a new line when they do not fit beside the text, whose
        // row takes the remaining weight but never less than 120dp.
        FlowRow(
            modifier = Modifier.padding(
                start = 12.dp,
                end = 4.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f).widthIn(min = 120.dp).heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(Glyph.Download, modifier = Modifier.size(20.dp))
                Text(
                    text = "Доступна версия ${manifest.versionName}",
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The 48dp minimum height keeps each button a usable touch target.
            TextButton(onDetails, modifier = Modifier.heightIn(min = 48.dp)) { Text("Подробнее") }
            TextButton(onLater, modifier = Modifier.heightIn(min = 48.dp)) { Text("Позже") }
        }
    }
}
