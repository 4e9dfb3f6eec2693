package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Row geometry shared by every kit row. SettingsInsetDivider starts where the row text starts, so
// its inset is the sum of these three.
private val RowPadding = 16.dp
private val RowIcon = 22.dp
private val RowGap = 14.dp

/**
 * A scrolling settings sub-page: back header, then [content] with 16 dp between blocks, the same
 * layout as the Storage and Servers pages.
 */
@Composable
fun SealSettingsPage(
    title: String,
    scrollState: ScrollState,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsPageHeader(title, onBack)
        content()
    }
}

@Composable
fun SettingsSectionHeading(text: String) {
    // The 4 dp start lines the heading up with the footnotes under the cards.
    Text(
        text,
        modifier = Modifier.padding(horizontal = 4.dp).semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * An outlined card of rows, with an optional heading above it. The card adds no padding: each row
 * pads itself, so row backgrounds and ripples reach the card edges.
 */
@Composable
fun SettingsSection(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (title != null) SettingsSectionHeading(title)
        // shapes.medium and the default pencilOutline radius are both 12 dp.
        Surface(
            modifier = Modifier.fillMaxWidth().pencilOutline(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(content = content)
        }
    }
}

@Composable
fun SettingsInsetDivider() {
    PencilDivider(Modifier.padding(start = RowPadding + RowIcon + RowGap))
}

/**
 * The base row: icon, title, optional subtitle and an optional [trailing] control. A disabled row
 * is faded as a whole; taps are up to the [modifier] the caller passes.
 */
@Composable
fun SettingsRow(
    title: String,
    glyph: Glyph,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first, so a click or toggle covers the padding too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 48.dp else 64.dp)
            .padding(horizontal = RowPadding, vertical = if (compact) 6.dp else 10.dp)
            .alpha(if (enabled) 1f else 0.38f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RowGap),
    ) {
        Symbol(glyph, null, Modifier.size(RowIcon), tint)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        trailing?.invoke()
    }
}

/**
 * A row with a short [value] at the end. Without [onClick] it is plain information.
 */
@Composable
fun SettingsItem(
    title: String,
    glyph: Glyph,
    subtitle: String? = null,
    value: String? = null,
    enabled: Boolean = true,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: (() -> Unit)? = null,
) {
    SettingsRow(
        title = title,
        glyph = glyph,
        subtitle = subtitle,
        modifier = if (onClick != null) {
            Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        } else {
            Modifier
        },
        enabled = enabled,
        tint = tint,
        trailing = value?.let { text ->
            {
                // Capped so a long value cannot squeeze the title column to nothing.
                Text(
                    text,
                    modifier = Modifier.widthIn(max = 140.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
    )
}

/**
 * A null [onCheckedChange] leaves the taps to an enclosing toggleable row.
 */
@Composable
fun SealSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    enabled: Boolean = true,
) {
    Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
}

@Composable
fun SettingsSwitchItem(
    title: String,
    glyph: Glyph,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // The whole row is the switch: one touch target, announced as a switch with the row text.
    SettingsRow(
        title = title,
        glyph = glyph,
        subtitle = subtitle,
        modifier = modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange,
        ),
        enabled = enabled,
        trailing = { SealSwitch(checked, null, enabled) },
    )
}

/**
 * A folder row: tapping picks a folder, and the clear button shows only while [selected] holds
 * one (blank means the default folder).
 */
@Composable
fun DirectoryRow(
    title: String,
    glyph: Glyph,
    subtitle: String,
    selected: String,
    onPick: () -> Unit,
    onClear: () -> Unit,
) {
    SettingsRow(
        title = title,
        glyph = glyph,
        subtitle = subtitle,
        modifier = Modifier.clickable(role = Role.Button, onClick = onPick),
        trailing = if (selected.isNotBlank()) {
            {
                IconButton(onClick = onClear) {
                    Symbol(Glyph.Close, "Сбросить: $title")
                }
            }
        } else {
            null
        },
    )
}

@Composable
fun SettingsEmptyCard(text: String) {
    SettingsSection {
        Row(
            modifier = Modifier.padding(RowPadding),
            horizontalArrangement = Arrangement.spacedBy(RowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(Glyph.Info, null, Modifier.size(RowIcon), MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A bottom sheet with one radio row per option. Choosing only calls [onSelect]; closing the sheet
 * is up to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> SettingsChoiceSheet(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 20.dp)
                .selectableGroup(),
        ) {
            Text(
                title,
                modifier = Modifier
                    .padding(horizontal = RowPadding, vertical = 8.dp)
                    .semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            options.forEach { option ->
                val isSelected = option == selected
                // The radio button has no click of its own; the selectable row handles the tap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = isSelected,
                            role = Role.RadioButton,
                            onClick = { onSelect(option) },
                        )
                        .padding(horizontal = RowPadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RowGap),
                ) {
                    RadioButton(
                        selected = isSelected,
                        onClick = null,
                        modifier = Modifier.size(RowIcon),
                    )
                    Text(label(option), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
