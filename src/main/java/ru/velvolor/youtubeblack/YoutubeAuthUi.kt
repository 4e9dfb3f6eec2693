/*
 * Sign-in screens for YouTube share these composables, and all state comes in through parameters
 * and leaves through callbacks. The red sign-in button is the common piece: the prompt card and
 * the action column both wrap it and only pick its label and flags. The header also uses the
 * shared red as its icon tint. In the button, busy takes priority over enabled, and in the action
 * column, verifying takes priority over every other flag.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

/**
 * Shared by the button's container colours and the header icon tint, so changing it recolours
 * both.
 */
val YoutubeSignInRed = Color(0xFFD32F2F)

@Composable
fun YoutubeSignInButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = "Войти в YouTube",
    busy: Boolean = false
) {
    // Busy disables clicks through enabled && !busy. The disabled colours then depend on busy: a
    // busy button keeps red with white content, while a plainly disabled one uses onSurface at
    // alpha 0.12 for the container and 0.38 for the content. The 48dp minimum height holds however
    // small the label is.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled && !busy,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = YoutubeSignInRed,
            contentColor = Color.White,
            disabledContainerColor = if (busy) YoutubeSignInRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
            disabledContentColor = if (busy) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // While busy, an 18dp spinner takes the place of the 20dp icon; the spacer and label stay,
        // so the content keeps roughly the same width.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
        } else {
            Symbol(Glyph.Youtube, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun YoutubeLoginPrompt(
    expired: Boolean,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize()
            .pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        FlowRow(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the row width the button leaves. The 92dp
            // minimum makes FlowRow move the button to its own line once 92dp, the 12dp gap and
            // the button no longer fit in one row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(min = 92.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The expired flag switches the title, the subtitle and the button label together,
                // so all three always describe the same state.
                Text(
                    if (expired) "Вход истёк" else "Скачивание",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    if (expired) "YouTube" else "из YouTube",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            YoutubeSignInButton(
                onClick = onSignIn,
                label = if (expired) "Войти снова" else "Войти в YouTube"
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YoutubeLoginHeader(
    host: String,
    canGoBack: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    val typography = MaterialTheme.typography
    val density = LocalDensity.current
    // Line heights are in sp, so the density converts them with the font scale. For example, 24sp
    // plus 16sp at scale 1 gives 40dp; 40 + 16 = 56 is below 64, so the bar stays 64dp. At scale 2
    // it gives 80dp, and the bar grows to 96dp so neither text line is clipped.
    val textHeight = with(density) {
        typography.titleMedium.lineHeight.toDp() +
            typography.bodySmall.lineHeight.toDp()
    }
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    Symbol(Glyph.Youtube, modifier = Modifier.size(28.dp), tint = YoutubeSignInRed)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text("Вход в YouTube", style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(host, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // Both glyphs call onBack. When canGoBack is false the button looks like close but
                // still goes to onBack, so the caller's onBack must also handle leaving the
                // screen.
                Symbol(if (canGoBack) Glyph.Back else Glyph.Close, if (canGoBack) "Назад" else "Закрыть")
            }
        },
        actions = {
            if (canGoBack) {
                // A separate close action appears only while the navigation slot shows back, so
                // exactly one close control is visible in either state.
                IconButton(onClick = onClose, content = {
                    Symbol(
                        Glyph.Close,
                        "Закрыть"
                    )
                })
            }
        },
        expandedHeight = maxOf(64.dp, textHeight + 16.dp),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    )
}

@Composable
fun YoutubeLoginActions(
    error: String,
    verifying: Boolean,
    enabled: Boolean,
    onVerify: () -> Unit,
    modifier: Modifier = Modifier,
    retryPage: Boolean = false,
    saveCookies: Boolean = false
) {
    // animateContentSize smooths the height change when the error row appears or disappears.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Whitespace-only errors count as none. The polite live region lets accessibility services
        // announce a new or changed error without interrupting speech.
        if (error.isNotBlank()) {
            Row(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Symbol(Glyph.Error, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                Text(error, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        // Branches are checked in order, so verifying beats everything, retryPage beats
        // saveCookies, and the error only changes the label when all three flags are false. For
        // example, verifying with an error shows the verifying label, and retryPage with
        // saveCookies shows the refresh label.
        YoutubeSignInButton(
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            busy = verifying,
            label = when {
                verifying -> "Проверяем вход…"
                retryPage -> "Обновить страницу"
                saveCookies -> "Сохранить cookies"
                error.isNotBlank() -> "Повторить проверку"
                else -> "Завершить вход"
            }
        )
    }
}
