/*
 * Renders the dock from state the caller owns: the field shows url and sends each edit, and each
 * paste, back through onUrlChange without keeping its own copy. Both the keyboard Go action and
 * the round button call onDownload. The paste button reads the clipboard only when tapped, so
 * nothing is read during composition. The text field and the button share one row, and the field
 * takes whatever width the button leaves.
 */
package ru.velvolor.youtubeblack

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Bottom bar with the URL field and the download button; the field sits on an outlined surface and
 * the row is capped at [MaxWide] and centred.
 */
@Composable
internal fun DownloadDock(
    url: String,
    onUrlChange: (String) -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here and shared by the surface, the field, the icons and the button, so they all
    // use the same theme.
    val colors = MaterialTheme.colorScheme
    val haptics = rememberUiHaptics()
    // Captured for later use: clipboardText needs it both to reach the clipboard service and to
    // turn a clip item into text.
    val context = LocalContext.current
    // First clip item as text, or null when the clipboard is empty.
    fun clipboardText(): String? = context.getSystemService(ClipboardManager::class.java)
        ?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    // The inset from imePadding comes before the 12 dp and 8 dp padding, so the dock stays above
    // the soft keyboard with its normal margin kept.
    Column(modifier = modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // widthIn comes before fillMaxWidth, so the row fills the space but never grows past 640
        // dp. On a 900 dp screen the 876 dp left after padding gives a centred 640 dp row. On a
        // 360 dp screen the row takes all 336 dp.
        Row(
            modifier = Modifier.widthIn(max = MaxWide).fillMaxWidth().align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the field all the width the 52 dp button and the 8 dp gap leave. On
            // a 336 dp row that is 276 dp. The 52 dp minimum height matches the button, so the two
            // line up.
            Surface(
                modifier = Modifier.weight(1f).coachAnchor("url").heightIn(min = 52.dp).pencilOutline(14.dp),
                shape = RoundedCornerShape(14.dp),
                color = colors.surface,
                contentColor = colors.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 3.dp,
            ) {
                Row(
                    modifier = Modifier.padding(start = 14.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The null content description marks this icon as decoration only.
                    Symbol(Glyph.Link, null, Modifier.size(20.dp), colors.onSurfaceVariant)
                    // With the Uri keyboard type and the Go action, pressing Go starts a download
                    // just as the button does. The hint is drawn only while url is empty, and the
                    // same text is set as both test tag and content description.
                    BasicTextField(
                        value = url,
                        onValueChange = onUrlChange,
                        singleLine = true,
                        cursorBrush = SolidColor(colors.primary),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.onSurface),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { onDownload() }),
                        decorationBox = { inner ->
                            if (url.isEmpty()) Text(
                                stringResource(R.string.dl_hint),
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.onSurfaceVariant,
                            )
                            inner()
                        },
                        modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 14.dp).semantics { testTag = "URL_FIELD"; contentDescription = "URL_FIELD" },
                    )
                    // The paste button shows only while the field is empty. Pasting replaces the
                    // whole value, and a null clipboard result leaves it unchanged.
                    if (url.isEmpty()) {
                        // The haptic fires before the clipboard is read, so it still fires when
                        // the clipboard is empty.
                        IconButton(onClick = { haptics.selection(); clipboardText()?.let(onUrlChange) }) {
                            Symbol(Glyph.ContentPaste, stringResource(R.string.cd_paste), Modifier.size(20.dp))
                        }
                    }
                }
            }
            // onDownload is passed straight through: this composable does not check url before a
            // tap reaches it.
            FloatingActionButton(
                onClick = onDownload,
                modifier = Modifier.size(52.dp).pencilOutline(14.dp, ink = colors.onPrimary),
                shape = RoundedCornerShape(14.dp),
                containerColor = colors.primary,
                contentColor = colors.onPrimary,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 3.dp, pressedElevation = 5.dp),
            ) { Symbol(Glyph.Download, stringResource(R.string.cd_download), Modifier.size(22.dp)) }
        }
    }
}

/**
 * This is the cap on the row's width, so the field and button stay grouped on tablets and in
 * landscape.
 */
private val MaxWide = 640.dp
