/*
 * Defines the title and button labels of a video-generation dialog as composables with no
 * parameters. The Row-scoped ones can only be called where a RowScope receiver is available.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Labels of the comment-video generation dialog. */
@Composable
internal fun RowScope.CancelButtonLabel() {
    Text(
        text = "Отмена",
        maxLines = 1,
    )
}

@Composable
internal fun CommentVideoGenerationDialogTitle() {
    // Ellipsis with maxLines 1 cuts a long title to one line that ends in an ellipsis.
    Text(
        text = "Создаём видео",
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
internal fun RowScope.MinimizeButtonLabel() {
    // A right chevron rotated 90 degrees clockwise points down, beside the minimize text.
    Symbol(
        glyph = Glyph.ChevronRight,
        modifier = Modifier
            .size(18.dp)
            .rotate(90f),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Свернуть",
        maxLines = 1,
    )
}
