/*
 * Provides small Compose building blocks for library screens: a right-aligned row of share and
 * delete icon actions with a divider beneath it, and a square selection badge that fills with the
 * primary color when selected. Two private helpers support the library player: one updates the
 * subtitle appearance state and persists it with a Context, and one closes a dialog by clearing
 * its flag. Each action button plays a selection haptic before running its callback.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Applies a subtitle appearance chosen in the library player and saves it.
private fun applySubtitleAppearance(
    context: Context,
    subtitleAppearance: MutableState<SubtitleAppearance>,
    appearance: SubtitleAppearance,
) {
    // The state is set before saving, so the UI sees the new appearance even though persistence
    // happens afterwards.
    subtitleAppearance.value = appearance
    SubtitleAppearance.save(context, appearance)
}

// Button that hides the library player's dialog.
@Composable
private fun LibraryPlayerDismissButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDialog.value = false }) {
        Text("OK")
    }
}

/**
 * The share button appears only when onShare is non-null, but delete is always shown. enabled
 * governs only delete and shareEnabled governs only share.
 */
@Composable
fun DeleteMenuAction(enabled: Boolean, onShare: (() -> Unit)? = null, shareEnabled: Boolean = true, onClick: () -> Unit) {
    // Each click calls haptics.selection() and then the caller's callback.
    val haptics = rememberUiHaptics()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        if (onShare != null) {
            IconButton(
                onClick = {
                    haptics.selection()
                    onShare()
                },
                enabled = shareEnabled,
                content = { Symbol(Glyph.Share, "Поделиться") },
            )
        }
        // When disabled, the delete glyph switches from the error color to onSurface at 0.38
        // alpha.
        IconButton(
            onClick = {
                haptics.selection()
                onClick()
            },
            enabled = enabled,
            content = {
                Symbol(
                    Glyph.Delete,
                    "Удалить",
                    tint = if (enabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                )
            },
        )
    }
    // The divider sits outside the Row, so it is drawn below the actions across the full width.
    PencilDivider()
}

@Composable
fun SelectionBadge(
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The outline contrasts with the fill: onPrimary over primary when selected, onSurface over
    // translucent surface otherwise.
    val outlineColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // Padding comes before size, so the badge takes 8 + 28 + 8 = 44dp per side, with a 28dp
    // visible square.
    Surface(
        modifier = modifier
            .padding(8.dp)
            .size(28.dp)
            .pencilOutline(8.dp, true, outlineColor),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
    ) {
        // Centers the 20dp check inside the 28dp square.
        Box(contentAlignment = Alignment.Center, content = { selectionBadgeContent(selected) })
    }
}

// An unselected badge stays an empty outline; a selected one shows the check.
@Composable
private fun selectionBadgeContent(selected: Boolean) {
    if (selected) Symbol(Glyph.Check, "Выбрано", Modifier.size(20.dp))
}
