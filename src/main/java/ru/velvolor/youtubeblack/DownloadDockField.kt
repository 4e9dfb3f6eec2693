/*
 * Provides Compose helpers for a link input field and a centered empty-state block. The field
 * helpers give it an accessibility label, a placeholder decoration box, a clear action with a
 * haptic and a keyboard-action forwarder. EmptyCollection picks one artwork page and two texts
 * from its two flags.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Gives the field the same accessibility label as the visible placeholder.
 */
private fun SemanticsPropertyReceiver.videoLinkSemantics() {
    contentDescription = "Ссылка на видео"
}

// Decoration box of the link field: shows a placeholder while the text is empty.
@Composable
private fun downloadDockField(
    text: String,
    scheme: ColorScheme,
    content: @Composable () -> Unit,
) {
    Box {
        // The placeholder is drawn only for an empty string, so even a single space hides it.
        if (text.isEmpty()) {
            Text(
                text = "Ссылка на видео",
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Content is drawn after the placeholder in the same Box, so the inner text overlays it at
        // the top-start corner.
        content()
    }
}

// Clears the field with a selection haptic.
private fun UiHaptics.hapticValueChange(onValueChange: (String) -> Unit) {
    // The haptic fires before clearing, and it fires even when the text is already empty, since
    // the current value is never checked.
    selection()
    onValueChange("")
}

/**
 * Runs the same callback for whatever keyboard action invokes it.
 */
private fun KeyboardActionScope.keyboardActions(onAction: () -> Unit) {
    onAction()
}

@Composable
internal fun EmptyCollection(
    music: Boolean = false,
    favorites: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OnboardingArtwork(
            page = when {
                favorites -> 3
                music -> 2
                else -> 0
            },
            active = true,
            ink = scheme.onBackground,
            paper = scheme.background,
            modifier = Modifier.widthIn(max = 170.dp).fillMaxWidth().height(144.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (favorites) "Ваше избранное" else if (music) "Пока нет музыки" else "Пока нет видео",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // Only favorites changes this line, so music shows the same hint as the default.
        Text(
            text = if (favorites) "Отмечайте видео и музыку звездой" else "Вставьте ссылку на видео внизу",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
