/*
 * Builds the monochrome theme pieces and a motion flag. The motion flag follows the system
 * animator duration scale: a content observer updates it when the setting changes, and it is read
 * again on every resume. The palette and the Material scheme use fixed greys for dark and light.
 * PencilTheme builds its palette from whatever MaterialTheme is current and provides its motion
 * flag to its content. Any later motion lookup inside that content therefore returns the provided
 * value and registers no observers of its own.
 */
package ru.velvolor.youtubeblack

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// When provided, overrides the system animation setting; null means read it from the system.
private val LocalPencilMotion = staticCompositionLocalOf<Boolean?> { null }

/**
 * Returns the provided override when one exists. Otherwise it returns a state that observers keep
 * current, and callers recompose when that state flips.
 */
@Composable
fun rememberPencilMotionEnabled(): Boolean {
    // Motion is on unless the animator duration scale is zero; falls back to ValueAnimator if unreadable.
    fun readMotion(context: Context): Boolean =
        runCatching {
            // A missing setting takes the default 1f and counts as motion on. A scale of 0 gives
            // false, and 0.5 gives true.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }.getOrElse {
            // Used only when reading the setting throws.
            ValueAnimator.areAnimatorsEnabled()
        }

    // An enclosing provider wins. This return skips the state and effect below, so no listeners
    // are registered.
    LocalPencilMotion.current?.let { return it }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on context, so a new context starts from a fresh read instead of the old value.
    val motionEnabled = remember(context) {
        mutableStateOf(readMotion(context))
    }
    // The effect restarts whenever context or lifecycle changes. Each run registers a new pair of
    // observers after the previous run's dispose has removed its pair.
    DisposableEffect(context, lifecycle) {
        // Main-looper handler, so onChange runs on the main thread, where this state is also
        // written on resume.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                motionEnabled.value = readMotion(context)
            }
        }
        // also re-read the setting whenever the lifecycle resumes
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) motionEnabled.value = readMotion(context)
        }
        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(
                Settings.Global.ANIMATOR_DURATION_SCALE,
            ),
            false,
            observer,
        )
        lifecycle.addObserver(lifecycleObserver)
        // Both observers must be removed here. Otherwise they outlive the composition and keep
        // writing to a state nobody reads.
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
    // Reading value here subscribes the calling composition to later changes.
    return motionEnabled.value
}

/**
 * The dark palette uses near-white ink on dark grey paper, and the light palette reverses that.
 */
fun pencilPalette(dark: Boolean): PencilPalette =
    if (dark) {
        PencilPalette(
            ink = Color(0xFFFAFAFA),
            paper = Color(0xFF242424),
            muted = Color(0xFFADADAD),
            line = Color(0xFF555555),
            surface = Color(0xFF1C1C1C),
        )
    } else {
        PencilPalette(
            ink = Color(0xFF111111),
            paper = Color(0xFFEDEDED),
            muted = Color(0xFF666666),
            line = Color(0xFFB7B7B7),
            surface = Color(0xFFF0F0F0),
        )
    }

// Monochrome Material scheme derived from the pencil palette.
fun pencilColorScheme(dark: Boolean): ColorScheme {
    val palette = pencilPalette(dark)
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Shared fill for the primary, secondary and tertiary containers, so every accent role stays
    // grey.
    val accent = Color(if (dark) 0xFF3A3A3A else 0xFFE1E1E1)
    // Any role not named below keeps the base scheme's value. Error roles map to ink, so errors
    // are never tinted.
    return base.copy(
        primary = palette.ink,
        onPrimary = palette.paper,
        primaryContainer = accent,
        onPrimaryContainer = palette.ink,
        inversePrimary = palette.paper,
        secondary = palette.ink,
        onSecondary = palette.paper,
        secondaryContainer = accent,
        onSecondaryContainer = palette.ink,
        tertiary = palette.ink,
        onTertiary = palette.paper,
        tertiaryContainer = accent,
        onTertiaryContainer = palette.ink,
        background = palette.paper,
        onBackground = palette.ink,
        surface = palette.paper,
        onSurface = palette.ink,
        surfaceVariant = palette.surface,
        onSurfaceVariant = palette.muted,
        surfaceTint = Color.Transparent,
        inverseSurface = palette.ink,
        inverseOnSurface = palette.paper,
        error = palette.ink,
        onError = palette.paper,
        errorContainer = palette.surface,
        onErrorContainer = palette.ink,
        outline = palette.muted,
        outlineVariant = palette.line,
        scrim = Color.Black,
        surfaceBright = palette.paper,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.surface,
        surfaceContainerHighest = if (dark) Color(0xFF252525) else Color(0xFFE8E8E8),
        surfaceContainerLow = Color(if (dark) 0xFF303030 else 0xFFE0E0E0),
        surfaceContainerLowest = palette.surface,
        surfaceDim = palette.paper,
        primaryFixed = Color(0xFFE8E8E8),
        primaryFixedDim = Color(0xFFCACACA),
        onPrimaryFixed = Color(0xFF242424),
        onPrimaryFixedVariant = Color(0xFF555555),
        secondaryFixed = Color(0xFFE8E8E8),
        secondaryFixedDim = Color(0xFFCACACA),
        onSecondaryFixed = Color(0xFF242424),
        onSecondaryFixedVariant = Color(0xFF555555),
        tertiaryFixed = Color(0xFFE8E8E8),
        tertiaryFixedDim = Color(0xFFCACACA),
        onTertiaryFixed = Color(0xFF242424),
        onTertiaryFixedVariant = Color(0xFF555555),
    )
}

@Composable
fun PencilTheme(content: @Composable (PencilPalette) -> Unit) {
    // Read before the provider below, so this call sees an outer override or the system setting,
    // not its own value.
    val motionEnabled = rememberPencilMotionEnabled()
    // This theme applies no colour scheme itself; the palette follows whatever MaterialTheme is
    // current, with ink from onBackground and paper from background.
    val c = MaterialTheme.colorScheme
    // Under pencilColorScheme these roles map back to the same palette. For example, onBackground
    // gives ink and outlineVariant gives line.
    val p = PencilPalette(
        ink = c.onBackground,
        paper = c.background,
        muted = c.onSurfaceVariant,
        line = c.outlineVariant,
        surface = c.surfaceVariant,
    )
    // Nested motion lookups see this value and return early.
    CompositionLocalProvider(LocalPencilMotion provides motionEnabled) {
        content(p)
    }
}
