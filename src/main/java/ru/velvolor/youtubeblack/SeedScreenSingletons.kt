/*
 * Builds the seeding screen's Compose fragments as top-level lambda values, so each fragment is
 * created once and the same instance is reused on every recomposition. The LazyItemScope values
 * are lazy-list item content: the seed control, its policy controls, a "Files" heading, an
 * empty-files card and a traffic footnote. rowContent feeds surfaceItem as the Surface body.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Label reads "Copy link"; shareText reads "Share", each matching the glyph lambda below it.
 */
private val copyLinkText: @Composable () -> Unit = { Text("Копировать ссылку") }

private val linkIcon: @Composable () -> Unit = { Symbol(Glyph.Link) }

private val shareText: @Composable () -> Unit = { Text("Поделиться") }

private val shareIcon: @Composable () -> Unit = { Symbol(Glyph.Share) }

internal val seedControlItem: @Composable LazyItemScope.() -> Unit = { SeedControl() }

internal val seedPolicyItem: @Composable LazyItemScope.() -> Unit = { SeedPolicyControls() }

internal val filesHeadingItem: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeading("Файлы") }

/**
 * Empty-state body reading "Downloaded files will appear here", with icon and text both in
 * onSurfaceVariant so it looks muted.
 */
private val rowContent: @Composable () -> Unit = {
  Row(
    Modifier.padding(16.dp),
    horizontalArrangement = Arrangement.spacedBy(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Symbol(Glyph.Storage, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    Text(
      "Скачанные файлы появятся здесь",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

private val surfaceItem: @Composable LazyItemScope.() -> Unit = {
  Surface(
    Modifier.fillMaxWidth().pencilOutline(),
    shape = MaterialTheme.shapes.medium,
    color = MaterialTheme.colorScheme.surfaceContainerLow,
    content = rowContent,
  )
}

/**
 * Warns that seeding uses traffic and may be limited by Android in the background.
 */
internal val footnoteItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    "Раздача расходует трафик и может ограничиваться Android в фоне.",
    modifier = Modifier.padding(horizontal = 4.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
  )
}
