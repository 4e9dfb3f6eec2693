/*
 * Renders a toggle button for one favorites key. Its selected state comes from the shared
 * Favorites flow unless selectedOverride is supplied, in which case clicks call onToggleOverride
 * instead of Favorites.toggle. The selected state drives the glyph, the tint, the accessibility
 * state text and a small scale-up.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
fun FavoriteButton(
    key: String,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    selectedTint: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    selectedOverride: Boolean? = null,
    onToggleOverride: (() -> Unit)? = null,
) {
    val haptics = rememberUiHaptics()
    val pencilMotion = rememberPencilMotionEnabled()
    val entries by Favorites.entries.collectAsState()
    // A non-null override wins even when it is false. Otherwise selection is membership in the
    // collected set, so any Favorites.toggle recomposes this button.
    val isSelected = selectedOverride ?: (key in entries)
    val scale by animateFloatAsState(
        targetValue = if (isSelected) 1.07f else 1f,
        animationSpec = if (pencilMotion) {
            spring(dampingRatio = 0.75f, stiffness = 700f)
        } else {
            tween(durationMillis = 0)
        },
        label = "favorite state",
    )
    // A blank key disables the button whatever enabled says, so a blank key is never toggled.
    val keyValid = key.isNotBlank()
    val stateDescription = if (isSelected) "В избранном" else "Не в избранном"
    // The callback receives the new checked state: becoming selected plays the confirm haptic, and
    // unselecting plays the selection one.
    IconToggleButton(
        checked = isSelected,
        onCheckedChange = {
            if (it) haptics.confirm() else haptics.selection()
            if (selectedOverride != null) onToggleOverride?.invoke() else Favorites.toggle(key)
        },
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics { this.stateDescription = stateDescription },
        enabled = enabled && keyValid,
    ) {
        Symbol(
            glyph = if (isSelected) Glyph.Favorite else Glyph.FavoriteBorder,
            description = if (isSelected) "Убрать из избранного" else "В избранное",
            modifier = Modifier.graphicsLayer {
                // Scaling in the graphics layer enlarges only the drawn icon, leaving layout and
                // the 48dp touch target unchanged.
                scaleX = scale
                scaleY = scale
            },
            tint = if (isSelected) selectedTint else tint,
        )
    }
}
