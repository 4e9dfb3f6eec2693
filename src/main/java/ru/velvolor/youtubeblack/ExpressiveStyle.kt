/*
 * Gives screens a shared Material 3 look: a background-filled box, a small icon tile, the brand
 * mark and a dropdown menu. Every function reads its colors from MaterialTheme while composing, so
 * each follows whatever color scheme the surrounding theme supplies. The icon tile and the menu
 * each give their shape and pencilOutline the same corner radius.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ExpressiveBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Children start at the top-start corner unless they align themselves through BoxScope.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

@Composable
fun ExpressiveIcon(
    glyph: Glyph,
    modifier: Modifier = Modifier,
) {
    // This holds the whole color scheme, not one color; both the tile fill and the symbol tint
    // come from it.
    val outline = MaterialTheme.colorScheme
    // This matches the 10.dp given to pencilOutline, so changing only one makes the corner radii
    // differ.
    val shape = RoundedCornerShape(10.dp)

    Surface(
        modifier = modifier
            .size(36.dp)
            .pencilOutline(10.dp),
        shape = shape,
        color = outline.surfaceContainerLow,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Symbol(
                glyph = glyph,
                modifier = Modifier.size(20.dp),
                tint = outline.onSurface,
            )
        }
    }
}

@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
) {
    PencilMark(
        modifier = modifier,
        ink = MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
fun ExpressiveMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This matches the 12.dp given to pencilOutline.
    val shape = RoundedCornerShape(12.dp)
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.pencilOutline(12.dp),
        shape = shape,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        content = content,
    )
}
